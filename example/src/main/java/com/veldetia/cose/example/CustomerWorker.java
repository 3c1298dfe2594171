package com.veldetia.cose.example;

import com.veldetia.cose.exceptions.COSEWebServiceException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.ws.WebServiceWorker;

import java.util.Map;

/**
 * The web service worker the example model names for {@link Customer}. COSE maps it to its domain class through the
 * static field DOMAIN_CLASS. The example offers no web service, so the worker creates and updates nothing.
 */
public class CustomerWorker implements WebServiceWorker {

  /** domain class this worker is for; read by COSE when the model is initialised */
  private static final Class<? extends DomainObject> DOMAIN_CLASS = Customer.class;

  @Override
  public DomainObject createObject(Map<String, String> p) throws COSEWebServiceException {
    throw new COSEWebServiceException("The example offers no web service for " + DOMAIN_CLASS.getSimpleName());
  }

  @Override
  public DomainObject updateObject(String mapped_task_id, Map<String, String> p) throws COSEWebServiceException {
    throw new COSEWebServiceException("The example offers no web service for " + DOMAIN_CLASS.getSimpleName());
  }

}
