/*
 * Gson model for a sentiment scoring reply, holding the scores read from the JSON array "result".
 */
package com.torneno.aiservices.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SentimentScoreResponse {
	@SerializedName("result")
	@Expose
	private Double[] result = null;

	public SentimentScoreResponse(Double[] result) {
		super();
		this.result = result;
	}

	/**
	 * Returns the stored array itself; boxed Double elements let a JSON null stay null.
	 */
	public Double[] getResult() {
		return result;
	}
	
	
}
