package co.obvanex.model.dataexchange.service.interconnect;

import co.obvanex.model.dataexchange.service.CloudImageManager;
import co.obvanex.model.dataexchange.service.TaskManager;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.ServiceLifeCycle;

/**
 * Named by the IRInterconnectWebservice's services.xml: when Axis2 deploys the Sync service it
 * starts the TaskManager's workers, which run the tasks the operations queue, and the customer
 * image uploader; when the service is taken down the workers stop.
 */
public class SyncServiceLifeCycle implements ServiceLifeCycle {

	public void startUp(ConfigurationContext configurationContext, AxisService service) {
		TaskManager.startWorkingThread();
		try {
			CloudImageManager.intialize();
		} catch (Exception e) {
			TaskManager.writeToLog(e);
		}
	}

	public void shutDown(ConfigurationContext configurationContext, AxisService service) {
		TaskManager.destroy();
	}
}
