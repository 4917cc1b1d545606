/* Stand-in for Cling 1.x's DeviceDetails, written for this project's callers. */
package org.teleal.cling.model.meta;

public class DeviceDetails {

	private final String friendlyName;
	private final ModelDetails modelDetails;

	public DeviceDetails(String friendlyName, ModelDetails modelDetails) {
		this.friendlyName = friendlyName;
		this.modelDetails = modelDetails;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public ModelDetails getModelDetails() {
		return modelDetails;
	}
}
