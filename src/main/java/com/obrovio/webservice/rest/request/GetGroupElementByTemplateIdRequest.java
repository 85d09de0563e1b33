/*
 * Gson request body that carries a group element id and a template id as JSON numbers. The field
 * idGroupElement goes out under the key "ID_GroupElementTemplate", not a key matching its own
 * name.
 */
package com.obrovio.webservice.rest.request;

import com.google.gson.annotations.SerializedName;

public class GetGroupElementByTemplateIdRequest {
	
		@SerializedName("ID_GroupElementTemplate")
		long idGroupElement;
		@SerializedName("ID_Template")
		long idTemplate;

		/**
		 * Leaves both ids at 0 until the setters are called.
		 */
		public GetGroupElementByTemplateIdRequest() {
		}
		
		public GetGroupElementByTemplateIdRequest(long idGroupElement, long idTemplate) {
			super();
			this.idGroupElement = idGroupElement;
			this.idTemplate = idTemplate;
		}

		public long getIdGroupElement() {
			return idGroupElement;
		}

		public void setIdGroupElement(long idGroupElement) {
			this.idGroupElement = idGroupElement;
		}

		public long getIdTemplate() {
			return idTemplate;
		}

		public void setIdTemplate(long idTemplate) {
			this.idTemplate = idTemplate;
		}
	
}
