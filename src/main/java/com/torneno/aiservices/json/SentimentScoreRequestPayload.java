/*
 * Gson model for the request payload, holding the texts to score as a JSON array under "text".
 */
package com.torneno.aiservices.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("CanBeFinal")
public class SentimentScoreRequestPayload {
	@SerializedName("text")
	@Expose
	private String[] text = null;

	/**
	 * The array is stored by reference, so later caller changes appear in the JSON.
	 */
	public SentimentScoreRequestPayload(String[] text) {
		super();
		this.text = text;
	}

}
