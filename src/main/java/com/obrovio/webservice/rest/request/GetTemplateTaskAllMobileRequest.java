/*
 * Gson request body pairing an int "Corrective" value with a template id sent under the key
 * "Template". The no-argument constructor leaves both values at 0.
 */
package com.obrovio.webservice.rest.request;

import com.google.gson.annotations.SerializedName;

public class GetTemplateTaskAllMobileRequest {
	
		@SerializedName("Corrective")
		int corrective;
		@SerializedName("Template")
		long idTemplate;

		public GetTemplateTaskAllMobileRequest() {
		}
		
		public GetTemplateTaskAllMobileRequest(int corrective, long idTemplate) {
			super();
			this.corrective = corrective;
			this.idTemplate = idTemplate;
		}

		public int getCorrective() {
			return corrective;
		}

		public void setCorrective(int corrective) {
			this.corrective = corrective;
		}

		public long getIdTemplate() {
			return idTemplate;
		}

		public void setIdTemplate(long idTemplate) {
			this.idTemplate = idTemplate;
		}
	
}
