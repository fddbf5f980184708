/*
 * Service contract that hands out the MerchantInterface port, either at its own reported address
 * or at a caller-supplied URL.
 */
package co.obvanex.model.utils.multichannel.amazon;

public interface MerchantInterfaceMime extends javax.xml.rpc.Service {
    public java.lang.String getMerchantInterfaceAddress();

    public MerchantInterface_PortType getMerchantInterface() throws javax.xml.rpc.ServiceException;

    public MerchantInterface_PortType getMerchantInterface(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
