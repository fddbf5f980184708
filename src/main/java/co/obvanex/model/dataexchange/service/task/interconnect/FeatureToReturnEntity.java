/*
 * Plain holder that pairs a feature id with an access type id; both stay 0 until their setters are
 * called.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

public class FeatureToReturnEntity {
	
	private int featureId = 0;
	private int accessTypeId = 0;
	
	public int getFeatureId() {
		return featureId;
	}
	public void setFeatureId(int featureId) {
		this.featureId = featureId;
	}
	public int getAccessTypeId() {
		return accessTypeId;
	}
	public void setAccessTypeId(int accessTypeId) {
		this.accessTypeId = accessTypeId;
	}
	
}
