/*
 * Adds a module name to the base request that must always be set and non-empty, and the
 * class-level Authentication annotation adds it to the authentication string.
 */
package com.belvivik.ws.parameter;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.ServiceParam;

@Authentication(params = { "moduleName" })
public class CompositeServiceRequest extends ServiceRequest {
	
    protected String moduleName;

    public CompositeServiceRequest() {
    }

    public CompositeServiceRequest(String moduleName) {
        this();
        this.setModuleName(moduleName);
    }

    @ServiceParam(name = "moduleName", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

}
