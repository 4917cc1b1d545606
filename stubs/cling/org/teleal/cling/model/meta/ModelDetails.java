/* Stand-in for Cling 1.x's ModelDetails, written for this project's callers. */
package org.teleal.cling.model.meta;

public class ModelDetails {

	private final String modelName;

	public ModelDetails(String modelName) {
		this.modelName = modelName;
	}

	public String getModelName() {
		return modelName;
	}
}
