package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.internal.client.ClientRegistration;

/**
 * A store of client's that provides the glue code to the component responsible
 * to process this information and the responsible for retrieving its contents.
 *
 */
public interface ClientStore extends ClientRegistration {
  /**
   * Retrieves {@link Client} representation with the given ID.
   * 
   * @param clientId
   *          the client identifier to use when retrieving the client
   * @return the {@link Client} representation or <code>null</code> if not found.
   * 
   * @throws NoSuchClientException
   *           thrown when no client is found for the {@code clientId}
   */
  Client getClientById(final String clientId) throws NoSuchClientException;
  
  /**
   * Retrieve client representation which matches the given client ID. This method also requires validation of the
   * {@code clientSecret}. Otherwise, the method should throw {@link NoSuchClientException}.
   * 
   * @param clientId the client identifier to use when retrieving the client
   * @param clientSecret the clientSecret to use when retrieving the client
   * @return client implementation, or <code>null</code> if such client doesn't exist
   * 
   * @throws NoSuchClientException thrown when no client is found for the {@code clientId}
   */
  default Client getClientById(final String clientId, final String clientSecret) throws NoSuchClientException {
    // This default ignores clientSecret and looks up by id alone. A store whose contract requires
    // checking the secret has to override this method and throw NoSuchClientException on a
    // mismatch.
    return getClientById(clientId);
  }
}
