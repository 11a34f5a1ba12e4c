package com.jalterix.fsshresourcemanager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/** Factory for building the request processor.
 *  Depending on which method is to be called, a different request processor can be used.
 */
class FSshRmProcessorFactory extends RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory {

    /** @see #FSshRmProcessorFactory(FSshResourceManagerState) */
    private FSshResourceManagerState mInternalState = null;

    /** Constructor. Sets the {@link FSshResourceManagerState} sub-class object to be initialized in newly created request processors.
     *  
     *  @param aState The internal state object managing all information related to the actual resource management. */
    FSshRmProcessorFactory(FSshResourceManagerState aState) {
        mInternalState = aState;
    }

    @Override
    protected Object getRequestProcessor(Class pClass, XmlRpcRequest pRequest) throws XmlRpcException {
        // Every handler class served through this factory must implement
        // FIResourceManagerStateAccessor, or this cast throws a ClassCastException.
        FIResourceManagerStateAccessor proc = (FIResourceManagerStateAccessor) super.getRequestProcessor(pClass, pRequest);
        // A new processor is built per request, so the shared state is passed in on every call
        // before the processor is used.
        proc.init(mInternalState);
        return proc;
    }
}
