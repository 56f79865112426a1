package com.garrinex.open.client.unmarshaller;

/**
 * Binding T to returnType lets callers get typed results without casting.
 */
public interface ApiUnmarshaller {

  /**
   * unmarshaller the string to object
   * @param body the string to unmarshal
   * @param returnType the type of the object to create
   * @return the unmarshalled object
   */
  <T> T unmarshaller(String body, Class<T> returnType);
}
