/*
 * Gson model for the body of a sentiment scoring request, which nests a payload of texts and the
 * request metadata under the JSON keys "payload" and "metadata".
 */
package com.torneno.aiservices.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("CanBeFinal")
public class SentimentScoreRequest {
	@SerializedName("payload")
	@Expose
	private SentimentScoreRequestPayload payload;
	@SerializedName("metadata")
	@Expose
	private SentimentScoreRequestMetadata metadata;

	/**
	 * Both references are kept as given, so each part must be fully built before serialization.
	 */
	public SentimentScoreRequest(SentimentScoreRequestPayload payload, SentimentScoreRequestMetadata metadata) {
		super();
		this.payload = payload;
		this.metadata = metadata;
	}


}
