package co.obvanex.model.utils.multichannel.amazon;

/**
 * JAX-RPC port of the MerchantInterface service that MerchantInterfaceMime hands out. No operation
 * of it is called.
 */
public interface MerchantInterface_PortType extends java.rmi.Remote {
}
