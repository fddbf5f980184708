/*
 * Stand-in for irwebserviceproxy.IRSoapBindingStub, the Axis 1 client that wsdl2java generates from
 * the BlackBox ("Barcode Connect") service's WSDL, which is not to be had. It makes the same kind of
 * Axis 1 RPC call to the endpoint it is given, with the operation named in the endpoint's
 * namespace; where no such service answers, the call fails with an AxisFault (a RemoteException),
 * as the generated client does.
 */
package irwebserviceproxy;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;

public class IRSoapBindingStub extends Stub {

	public IRSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.cachedEndpoint = endpointURL;
		super.service = service == null ? new org.apache.axis.client.Service() : service;
	}

	private Object invoke(String operation, Object... args) throws RemoteException {
		try {
			Call call = _createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			if (cachedTimeout != null) {
				call.setTimeout(cachedTimeout);
			}
			call.setOperationName(new QName(new URL(cachedEndpoint, cachedEndpoint.getPath()).toString(), operation));
			setRequestHeaders(call);
			return call.invoke(args);
		} catch (ServiceException e) {
			throw new AxisFault("Failure trying to get the Call object", e);
		} catch (java.net.MalformedURLException e) {
			throw AxisFault.makeFault(e);
		}
	}

	public String getAllBlackBoxStringForImport(String barcodes, String vendors, String vendorRef, boolean allVendors, String priceIndication, boolean includeLocked, boolean includeSalesPrice) throws RemoteException {
		return (String) invoke("getAllBlackBoxStringForImport", barcodes, vendors, vendorRef, allVendors, priceIndication, includeLocked, includeSalesPrice);
	}

	public void addBarcodeDownloadLock(String barcode, String vendorBlackboxRef, String companyName, String tillName) throws RemoteException {
		invoke("addBarcodeDownloadLock", barcode, vendorBlackboxRef, companyName, tillName);
	}

	public void removeBarcodeDownloadLock(String barcodeList, String companyName) throws RemoteException {
		invoke("removeBarcodeDownloadLock", barcodeList, companyName);
	}
}
