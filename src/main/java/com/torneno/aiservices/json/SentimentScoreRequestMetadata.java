/*
 * Gson model for the metadata sent with a sentiment scoring request. It carries timing and version
 * strings plus numeric site, server and customer identifiers.
 */
package com.torneno.aiservices.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("CanBeFinal")
public class SentimentScoreRequestMetadata {
	/**
	 * Duration and time stamp are plain strings, so their format is whatever the caller supplies.
	 */
	@SerializedName("requestDuration")
	@Expose
	private String requestDuration;
	@SerializedName("timeStamp")
	@Expose
	private String timeStamp;
	@SerializedName("appianVersion")
	@Expose
	private String appianVersion;
	/**
	 * The three identifiers are primitive ints, so they are always written as JSON numbers, never
	 * omitted as null.
	 */
	@SerializedName("siteId")
	@Expose
	private int siteId;
	@SerializedName("serverId")
	@Expose
	private int serverId;
	@SerializedName("customerId")
	@Expose
	private int customerId;

	public SentimentScoreRequestMetadata(String requestDuration, String timeStamp, String appianVersion, int siteId, int serverId,
			int customerId) {
		super();
		this.requestDuration = requestDuration;
		this.timeStamp = timeStamp;
		this.appianVersion = appianVersion;
		this.siteId = siteId;
		this.serverId = serverId;
		this.customerId = customerId;
	}	
}
