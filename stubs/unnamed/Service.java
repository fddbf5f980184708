/*
 * Stand-in for unnamed.Service, the client proxy interface of the remote "CloudServices" REST API
 * (BASE_URL in AbstractCloudServicesClient) that BlackBoxRestClient and
 * ThirdPartyStockQtyRestClient hold. That API is not served anywhere and the clients' bodies are
 * lost, so nothing calls a member of it; it is a plain type that lets the clients compile.
 */
package unnamed;

public interface Service {
}
