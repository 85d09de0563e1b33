/*
 * Gson request body pairing an int "Corrective" value with an element id sent under the key
 * "Element". The no-argument constructor leaves both values at 0.
 */
package com.obrovio.webservice.rest.request;

import com.google.gson.annotations.SerializedName;

/**
 * The field names differ from the wire keys, so rename the annotation values, not the fields, to
 * change the JSON.
 */
public class GetTemplateAllMobileRequest {
	
		@SerializedName("Corrective")
		int corrective;
		@SerializedName("Element")
		long idElement;

		public GetTemplateAllMobileRequest() {
		}
		
		public GetTemplateAllMobileRequest(int corrective, long idElement) {
			super();
			this.corrective = corrective;
			this.idElement = idElement;
		}

		public int getCorrective() {
			return corrective;
		}

		public void setCorrective(int corrective) {
			this.corrective = corrective;
		}

		public long getIdElement() {
			return idElement;
		}

		public void setIdElement(long idElement) {
			this.idElement = idElement;
		}
	
}
