/*
 * Base web-service request whose parameters are declared by ServiceParam annotations on getters,
 * while class annotations give service name, request type, path template, version and
 * authentication settings. AnnotationProcessor walks the annotated getters to collect
 * name-to-value maps. validate checks the client version, then each parameter's rules;
 * getParameters fills the non-path parameter map; getServicePath fills the path template; and
 * getAuthString joins the authentication values. Service name, request type, HTTP method and login
 * flag are read from annotations on first use and cached in fields that setters can replace.
 * Subclasses extend it by adding annotated getters and class annotations or by overriding the
 * protected hooks.
 */
package com.belvivik.ws.parameter;

import com.belvivik.annotation.AnnotationProcessor;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.validator.Checkable;
import com.belvivik.validator.Validator;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServiceParams;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.client.UserCredential;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The listed names pick which annotated values go into the authentication string. Version gives
 * 0.7 as the current version and 0.2 as the oldest client version validate accepts. The parameters
 * map is kept out of JSON output.
 */
@Authentication(params = {"webServiceId", "uid", "sid", "ts", "ver"}, required = true)
@Version(value=0.7,supported=0.2)
@JsonIgnoreProperties(value={"parameters"})
public class ServiceRequest extends ServiceParameter implements Cloneable {
    // Sent as the sig parameter; set by setupCredentials or setSignature.
    protected String signature;
    private String ver;
    // Checks parameter values whose annotation sets applyValidator.
    protected Validator validator = new Validator();
    // Non-path request parameters filled by getParameters; it is never cleared, so keys added by
    // earlier calls remain.
    protected Map<String, Object> parameters = new HashMap<>();
    // Path segments, cleared and rebuilt on every getServicePath call.
    protected List<String> pathParameters= new LinkedList<>();
    // These five fields cache values read from class annotations; null, or an empty name, means
    // not read yet, and the setters replace them.
    private String service_name = "";
    private RequestType.ServiceRequestType request_type = null;
    private RequestType.HttpMethod method = null;
    private String sub_service_id = null;
    private Boolean login_required = null;
    // loggable
    protected String ipaddr = "";
    // used for Authentication
    protected UserCredential cred = new UserCredential();
    // Held while getParameters fills the parameters map.
    protected Object locker = new Object();
    // Set by setupCredentials or setTimestamp and exposed as the ts parameter; starts at 0.
    protected long signedTimestamp = 0;

    public ServiceRequest() {
    }

    // Falls back to 0.1 when no Version annotation is found for this class.
    public double getCurrentVersion() {
        double version = 0.1;
        Version v = (Version) getAnnotation(Version.class);
        if (v != null) {
            version = v.value();
        }
        return version;
    }

    // Same 0.1 fallback; this is the minimum client version validate accepts.
    public double getSupportedVersion() {
        double version = 0.1;
        Version v = (Version) getAnnotation(Version.class);
        if (v != null) {
            version = v.supported();
        }
        return version;
    }

    // Marked NEVER, so validation only rejects it when empty and addAnnotatedParameters never
    // sends it, yet its value still reaches the authentication string. Built from service name,
    // request type name and optional sub-id joined by dots; for example, name acct, type CREATE
    // and no sub-id give acct.CREATE. It also sets the logger's service id.
    @ServiceParam(name="webServiceId",required=ServiceParam.Required.NEVER,allowEmpty=false)
    public String getWebServiceId() {
        StringBuilder s = new StringBuilder();
        s.append(this.getServiceName()).append(".").append(this.getRequestType().name());
        String subId = this.getSubWebServiceId();
        if (!StringUtil.isNullOrEmpty(subId)) {
            s.append(".").append(subId);
        }
        String serviceId = s.toString();
        logger.setServiceId(serviceId);
        return serviceId;
    }

    // Both getters are called for their side effect of giving the logger its service and request
    // ids before the first log line.
    public void log(String ip) {
        getWebServiceId(); // force logger to get service id;
        getRequestId(); // force logger to get request id;
        ipaddr = ip;
        logger.info("Request from {}", ipaddr);
        Map<String,Object> paramValues = this.getAnnotatedParamValues();
        logParameters(paramValues);
    }
    
    protected void logParameters(Map<String, Object> paramValues) {
        if (paramValues != null) {
            logger.debug("Annotated params: {}", JsonUtil.toJsonString(paramValues,true));
        }
    }
    
    // Annotated authentication values come first, then anything a subclass appends in
    // buildAuthString, all joined with no separator.
    public String getAuthString() {
    	StringBuilder s = new StringBuilder();
    	buildAnnotatedAuthString(s);
    	buildAuthString(s);
    	return s.toString();
    }
    
    // Hook for subclasses to append extra authentication data; appends nothing here.
    protected void buildAuthString(StringBuilder s) {
    }
    
    // Adds nothing unless login is required. Walks the Authentication annotations in the reverse
    // of the order getAnnotations returns them, appending each listed name's value in listing
    // order. Names with no non-null value are skipped with a debug log, so a missing uid simply
    // shortens the string.
    private void buildAnnotatedAuthString(StringBuilder s) {
        if(s == null || !isLoginRequired()) {
            return;
        }
        Map<String,Object> paramValues = this.getAnnotatedParamValues();
        if (paramValues != null) {
        	List<com.belvivik.ws.annotation.Authentication> list = this.getAnnotations(com.belvivik.ws.annotation.Authentication.class);
            logger.debug("Has {} Authentication annotations.", list.size());
            
            for(com.belvivik.ws.annotation.Authentication auth : ListUtil.reversed(list)) {
        	    logger.debug("Has Authentication parameters {}.", JsonUtil.toJsonString(auth.params(),true));
                for (String param : auth.params()) {
                	if (param != null) {
                		if (paramValues.containsKey(param)) {
                			Object val = (Object) paramValues.get(param);
                			addToAuthString(s, val);
                		} else {
                			logger.debug("Authentication parameter {} has no value",param);
                		}
                	}
                }
            }
        }
    }
    
    // Dates become epoch milliseconds and Booleans lowercase text, so a Date at 1000 ms appends
    // 1000 and TRUE appends true; null appends nothing.
    protected void addToAuthString(StringBuilder s, Object o) {
    	if (s != null && o != null) {
    		if (o instanceof Date) {
    			s.append(((Date)o).getTime());
        	} else if (o instanceof Boolean) {
        		s.append(o.toString().toLowerCase(Locale.ENGLISH));
        	}else {
    			s.append(o.toString());
    		}
    	}
    }

    // Returns 0 when valid, else an error code. Code 4 covers an empty, unparsable or too-old
    // version: a client sending ver 0.1 against supported 0.2 gets 4. Annotated parameters are
    // checked only after the version passes, and their first error code is returned.
    public int validate() {
        int i = 4;
        String v = this.getVersion();
        if (StringUtil.isNullOrEmpty(v)) {
            logger.warn("Version number cannot be empty.");
        } else {
            try {
                // Text such as abc makes Double.valueOf throw, which lands in the catch and yields
                // 4.
                double version = Double.valueOf(v).doubleValue();
                double supported = this.getSupportedVersion();
                if (version < supported) {
                    logger.error("Client version {} is too old (<{})", Double.valueOf(version), Double.valueOf(supported));
                    return i;
                }
            } catch (Exception ex) {
                logger.warn("Could not determine client version number", ex);
                return i;
            }
            i = validateAnnotatedParams();
        }
        return i;
    }
    
    // Builds a map from parameter name to overriding ServiceParam. Annotations later in the
    // reversed list replace earlier entries with the same name. Returns null only when
    // getAnnotations returns null.
    private Map<String, ServiceParam> getOverridingParams() {
    	List<ServiceParams> overrides = (List<ServiceParams>)this.getAnnotations(ServiceParams.class);
        Map<String, ServiceParam> map;
    	if (overrides == null) {
            map = null;
    	} else {
    		map = new HashMap<String, ServiceParam>();
    		
    		for (ServiceParams sp : ListUtil.reversed(overrides)) {
    			for (ServiceParam p : sp.value()) {
    				if (p != null) {
    					if(map.containsKey(p.name())) {
    						logger.debug("Overriding parameter {} is overridden by subclass.",p.name());
    						map.remove(p.name());
    					}
    					logger.debug("Parameter {} is overridden.",p.name());
    					map.put(p.name(), p);
    				}
    			}
    		}
    	}
    	return map;
    }
    
    // Passes every annotated getter to the processor, recording an error code each time a rule
    // fails, and returns the first recorded code or 0. Overrides, values and path names are
    // gathered once before the walk, so every parameter is checked against the same maps.
    protected int validateAnnotatedParams() {
        List<Integer> stat = new LinkedList();
        stat.clear();
       
        @SuppressWarnings("unchecked")
        Class<ServiceParam> c = ServiceParam.class;
        final Map<String,ServiceParam> overrides = getOverridingParams();
        final Map<String,Object> paramValues = this.getAnnotatedParamValues();
        final List<String> pathParamNames = this.getAnnotatedPathParamNames();
        AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam> processor = new AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam>() {
            @Override
            public boolean process(ServiceParam anno, String name, Object value) {
                try {
                	// an overriding annotation replaces the declared one
                	if (overrides != null && overrides.containsKey(name)) {
                		anno = overrides.get(name);
                	}
                    // A name counts as a path parameter if typed PATH or named in a ServicePath
                    // template. Path parameters are always required and never allowed empty, since
                    // getServicePath drops missing or empty values. AUTH parameters are required
                    // only when login is required.
                    boolean isPathParam = (anno.type() == ServiceParam.Type.PATH || (pathParamNames != null && pathParamNames.contains(name)));
                    boolean required = (isPathParam || anno.required() == ServiceParam.Required.ALWAYS || (anno.required() == ServiceParam.Required.AUTH && ServiceRequest.this.isLoginRequired()));
                    boolean allowEmpty = anno.allowEmpty() && !isPathParam;
                    if (required || !allowEmpty) {
                        // A null optional value passes and skips every later check; a null
                        // required value records the annotation's error code.
                        if (value == null) {
                            if (required) {
                                ServiceRequest.this.logger.warn("{} is required but no value is set.", name);
                                stat.add(anno.validationError());
                                return false;
                            }
                            return true;
                        }
                        if (!allowEmpty) {
                            // Empty means a zero-length String, an Iterable with no first element
                            // or a zero-length array; values of other types are never treated as
                            // empty.
                            boolean isEmpty = false;
                            Class c = value.getClass();
                            if (String.class.isAssignableFrom(c)) {
                                if (((String)value).length() == 0) {
                                    isEmpty = true;
                                }
                            } else if (Iterable.class.isAssignableFrom(c)) {
                            	Iterable i = (Iterable)value;
                            	Iterator it = i.iterator();
                            	if(!it.hasNext()) {
                            		isEmpty = true;
                            	}
                            } else if (c.isArray()) {
                                if(Array.getLength(value) == 0) {
                                    isEmpty = true;
                                }
                            } else if (Collection.class.isAssignableFrom(c)) {
                                if(((Collection)value).isEmpty()) {
                                    isEmpty = true;
                                }
                            }
                            if (isEmpty) {
                                ServiceRequest.this.logger.warn("{} cannot be empty.", name);
                                stat.add(anno.validationError());
                                return false;
                            }
                        }
                    }
                    // A dependency must have a non-null value, because paramValues holds only
                    // non-null entries; a parameter depending on uid fails while no user name is
                    // set.
                    if (value != null) {
                        for (String dep : anno.depends()) {
                            if(!StringUtil.isNullOrEmpty(dep) && !paramValues.containsKey(dep)) {
                                ServiceRequest.this.logger.warn("{} depends on {}, which is absent.", name, dep);
                                stat.add(anno.validationError());
                                return false;
                            }
                        }
                        
                        // Values whose string form is empty pass here and skip the include,
                        // exclude, regex and validator checks.
                        String strVal = StringUtil.getString(value);
                        if (StringUtil.isNullOrEmpty(strVal)) {
                            return true;
                        }
                        // A match in the inclusion list accepts the value at once, skipping
                        // exclusions, regex and validator. No match fails: includes a and b with
                        // value c records the error code.
                        if (anno.includes() != null && anno.includes().length > 0) {
                            for (String inc : anno.includes()) {
                                if (inc.equals(strVal)) {
                                    return true;
                                }
                            }
                            ServiceRequest.this.logger.warn("{}={} is not in the inclusion list.", name, strVal);
                            stat.add(anno.validationError());
                            return false;
                        }
                        if (anno.excludes() != null && anno.excludes().length > 0) {
                            for (String exc : anno.excludes()) {
                                if (exc.equals(strVal)) {
                                    ServiceRequest.this.logger.warn("{}={} is in the exclusion list.", name, strVal);
                                    stat.add(anno.validationError());
                                    return false;
                                }
                            }
                        }
                        // Pattern.matches requires the whole string to match, so regex [0-9]+
                        // rejects 12a.
                        if (!StringUtil.isNullOrEmpty(anno.regex())) {
                            if (!Pattern.matches(anno.regex(), strVal)) {
                                ServiceRequest.this.logger.warn("{}={} failed regular expression test, pattern={}.", name, strVal, anno.regex());
                                stat.add(anno.validationError());
                                return false;
                            }
                        }
                        if (anno.applyValidator() && value != null) {

                            // For any request type but CREATE, the Checkable's own required-field
                            // list is emptied before checking; this changes the value object
                            // itself.
                            if (value instanceof Checkable) {
                                if(ServiceRequest.this.getRequestType() != RequestType.ServiceRequestType.CREATE) {
                                    ((Checkable)value).setRequiredFields(new String[0]);
                                }
                            }
                            // A non-zero result from validate below (1 or 10000) is recorded as
                            // this parameter's error.
                            int v = ServiceRequest.this.validate(ServiceRequest.this.validator, value);
                            if (v != 0) {
                                stat.add(Integer.valueOf(v));
                                return false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while checking falls through to return true, so the parameter
                    // counts as passing after this warning.
                    ServiceRequest.this.logger.warn("Failed to validate parameter.", ex);
                }
                return true;
            }
        };
        AnnotationProcessor.processAnnotatedProperties(this, c, processor);
        
        // Only the first recorded code is returned, even when several parameters fail.
        return stat.isEmpty() ? 0 : stat.get(0).intValue();
    }

    // Returns 1 when the object or the checker's result list is null, 0 when that list is empty,
    // and 10000 when it holds codes. Those codes go into validatorErrors: the first such list
    // becomes the field itself, and later lists are appended to it.
    protected int validate(Validator validator, Object w) {
        int i = 1;
        if (w != null) {
            List<Integer> errors = validator.check(w);
            if (errors != null) {
                if (errors.isEmpty()) {
                    i = 0;
                } else {
                	if (this.validatorErrors == null) 
                		this.validatorErrors = errors;
                	else
                		this.validatorErrors.addAll(errors);
                    i = 10000;
                }
            }
        }
        return i;
    }
    
    // Fills the shared map under the lock and returns the map itself; entries from earlier calls
    // are kept.
    public Map<String, Object> getParameters() {
        synchronized (locker) {
            addParameters();
        }
        return parameters;
    }
    
    // Long values are stored as their decimal text.
    protected void addParamter(String key, long value) {
        addParameter(key, Long.toString(value));
    }

    // Ignores empty keys and null values. Dates become epoch milliseconds text and Booleans
    // lowercase text, the same forms the authentication string uses.
    protected void addParameter(String key, Object value) {
        if (!StringUtil.isNullOrEmpty(key) && value != null) {
            if (value instanceof Date) {
            	JsonUtil.putString(parameters, key,Long.toString(((Date)value).getTime()));
            } else if (value instanceof Boolean) {
            	JsonUtil.putString(parameters, key, value.toString().toLowerCase(Locale.ENGLISH));
            } else {
                JsonUtil.putString(parameters, key, value);
            }
        }
    }

    // Hook for subclasses to add more parameters; here only annotated ones are added.
    protected void addParameters() {
    	addAnnotatedParameters();
    }

    // Adds a parameter only if it is neither PATH-typed nor named in a path template and is not
    // marked NEVER, so webServiceId is never added.
    private void addAnnotatedParameters() {
		@SuppressWarnings("unchecked")
        Class<ServiceParam> c = ServiceParam.class;
		final List<String> pathParamNames = this.getAnnotatedPathParamNames();
        AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam> processor = new AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam>() {
            @Override
            public boolean process(ServiceParam anno, String name, Object value) {
                try {
                	if (anno != null 
                			&& anno.type() != ServiceParam.Type.PATH 
                			&& anno.required() != ServiceParam.Required.NEVER 
                			&& (pathParamNames == null || !pathParamNames.contains(name))) {
	                    ServiceRequest.this.addParameter(name,value);
                	}
                } catch (Exception ex) {
                    ServiceRequest.this.logger.warn("Failed to add parameter.", ex);
                }
                return true;
            }
        };
        AnnotationProcessor.processAnnotatedProperties(this, c, processor);
    }

    // Passes the runtime class with ServiceRequest as the second argument, so annotations declared
    // on subclasses are part of the lookup.
    protected <T extends Annotation> T getAnnotation(Class<T> annoClass) {
        return AnnotationProcessor.getAnnotation(this.getClass(),ServiceRequest.class, annoClass);
    }
    
    protected <T extends Annotation> List<T> getAnnotations(Class<T> annoClass) {
        return AnnotationProcessor.getAnnotations(this.getClass(),ServiceRequest.class, annoClass);
    } 

    // Rebuilds the segment list and prefixes each segment with a slash: template /users/{uid} with
    // uid bob gives /users/bob, and no template gives an empty string.
    public String getServicePath() {
    	this.pathParameters.clear();
    	this.setupPathParameters();
        StringBuilder s = new StringBuilder();
        for(String p : this.pathParameters) {
            s.append("/").append(p);
        }
        return s.toString();
    }
    
    // Maps each annotated name to its value, keeping the first non-null value seen for a name.
    // Null values never enter the map, which the dependency check and authentication string rely
    // on.
    private Map<String,Object> getAnnotatedParamValues() {
		@SuppressWarnings("unchecked")
        Class<ServiceParam> c = ServiceParam.class;
        final Map<String, Object> paramValues = new HashMap();
        AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam> processor;
        processor = new AnnotationProcessor.AnnotatedPropertyProcessor<ServiceParam>() {
            @Override
            public boolean process(ServiceParam anno, String name, Object value) {
                try {
                	if (!StringUtil.isNullOrEmpty(name) && value != null && !paramValues.containsKey(name)) {
                		paramValues.put(name,value);
                	}
                } catch (Exception ex) {
                    ServiceRequest.this.logger.warn("Failed to get value for annotated parameter.", ex);
                }
                return true;
            }
        };
        AnnotationProcessor.processAnnotatedProperties(this, c, processor);
        return paramValues;
    }
    
    // Placeholder names are segments starting with a brace, with their first and last characters
    // removed, so {uid} yields uid. Returns an empty list rather than null when no template
    // exists.
    private List<String> getAnnotatedPathParamNames() {
    	List<String> names = new LinkedList<>();
		List<ServicePath> paths = this.getAnnotations(ServicePath.class);
        if (paths != null && !paths.isEmpty()) {
            for(ServicePath path : ListUtil.reversed(paths)) {
            	String[] parts = path.value().split("/");
            	for(String p : parts) {
            		if (!StringUtil.isNullOrEmpty(p) && p.startsWith("{")) {
            			String name = p.substring(1,p.length()-1);
            			if (StringUtil.isNullOrEmpty(name)) {
                        	logger.warn("Invalid param name in {}",path);
                        } else {
                        	names.add(name);
                        }
                    }
                }
            }
        	logger.debug("Has annotated path parameters: {}",JsonUtil.toJsonString(names));
        } else {
            logger.warn("No annotated path found.");
        }
        return names;
    }

    // Literal segments are added unchanged and placeholders take the parameter's value. A
    // placeholder with no non-null value is logged and left out, shortening the path.
    private void setupAnnotatedPathParameters() {
		List<ServicePath> paths = this.getAnnotations(ServicePath.class);
        if (paths != null && !paths.isEmpty()) {
            Map<String,Object> paramValues = this.getAnnotatedParamValues();
            if (paramValues != null) {
                for(ServicePath path : ListUtil.reversed(paths)) {
                	String[] parts = path.value().split("/");
                    logger.debug("path parts: {}", JsonUtil.toJsonString(parts,true));
                	for(String p : parts) {
                		if (!StringUtil.isNullOrEmpty(p)) {
                			if (!p.startsWith("{")) {
                				this.addPathParameter(p);
                			} else {
                    			String name = p.substring(1,p.length()-1);
                        		if (StringUtil.isNullOrEmpty(name)) {
                                	logger.warn("Invalid param name in {}",path);
                                } else if (!paramValues.containsKey(name)) {
                                	logger.warn("Path parameter {} is not set",name);
                                } else {
                                	Object val = paramValues.get(name);
                                	this.addPathParameter(val);
                                }
                            }
                		}
                	}
                }
            }
        } else {
            logger.warn("No annotated path found.");
        }
    }
    
    // Strings are used unchanged, Dates become epoch milliseconds, Booleans lowercase text and
    // other objects their toString; empty results add no segment.
    private void addPathParameter(Object p) {
		String val=null;
    	if (p instanceof String) {
			val=(String)p;
    	} else if (p instanceof Date) {
    		if (p == null) {
    			val = "0";
        	} else {
        		val = Long.toString(((Date)p).getTime());
        	}
    	} else if (p instanceof Boolean) {
    		if (p == null) {
        		val = null;
        	} else {
        		val = ((Boolean)p).toString().toLowerCase(Locale.ENGLISH);
        	}
    	} else {
    		if (p != null) {
    			val = p.toString();
    		}
		}
    	if (!StringUtil.isNullOrEmpty(val)) {
    		this.pathParameters.add(val);
    	}
    }

	// Hook for subclasses to change how path segments are produced.
	protected void setupPathParameters() {
    	setupAnnotatedPathParameters();
    }
    
    // Stores user name, endpoint and session on the credential, creating it if null, plus the
    // timestamp and signature that back the ts and sig parameters.
    public void setupCredentials(String username, String endpointId, String sessionId,long timestamp,String signature) 
    {
        if (cred == null)
            cred = new UserCredential();
        cred.setUserName(username);
        cred.setEndpointId(endpointId);
        cred.setSessionId(sessionId);
        signedTimestamp = timestamp;
        this.signature = signature;
    }
    
    // Converts epoch milliseconds to a Date, treating null, zero and negative values as no date.
    public Date getDate(Long timestamp) 
    {
        if(timestamp != null && timestamp > 0) {
            return new Date(timestamp);
        } else {
            return null;
        }
    }

    // Read from ServiceName on first use and cached; while the name stays empty, the annotation is
    // read again on each call.
    public String getServiceName() 
    {
        if (StringUtil.isNullOrEmpty(service_name)) {
        	ServiceName anno = this.getAnnotation(ServiceName.class);
        	if (anno != null) {
        		this.service_name = anno.value();
        	}
        }
        return service_name;
    }

    public void setServiceName(String serviceName) {
        this.service_name = serviceName;
    }

    // Same lazy lookup from SubServiceId; stays null when neither set nor annotated, which leaves
    // the sub-id out of getWebServiceId.
    public String getSubWebServiceId() {
        if (StringUtil.isNullOrEmpty(sub_service_id)) {
        	SubServiceId anno = this.getAnnotation(SubServiceId.class);
        	if (anno != null) {
        		this.sub_service_id = anno.value();
        	}
        }
        return sub_service_id;
    }

    public void setSubServiceId(String subServiceId) {
        this.sub_service_id = subServiceId;
    }

    public String getIpAddress() {
        return ipaddr;
    }

    public void setIpAddress(String ipAddress) {
        this.ipaddr = ipAddress;
    }

    public UserCredential getUserCredential() {
        return this.cred;
    }

    public void setUserCredential(UserCredential credential) {
        this.cred = credential;
    }
    
	// Returns the client-sent version or, if none, the current version as text, such as 0.7. Its
	// error code 4 matches validate's version failure.
	@ServiceParam(name="ver",validationError = 4)
	public String getVersion() {
	    if(!StringUtil.isNullOrEmpty(this.ver)) {
	        return this.ver;
	    } else {
	        return Double.toString(this.getCurrentVersion());
	    }
    }
    
	public void setVersion(String version) {
	    this.ver = version;
	}
	
	// Shares the field set by setupCredentials; as a primitive it is never null, so an unset
	// timestamp is sent as 0.
	@ServiceParam(name="ts",validationError = 1002)
	public long getTimestamp() {
		return signedTimestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.signedTimestamp = timestamp;
	}
	
	// Reads RequestType once and also fills the HTTP method if unset. Without the annotation the
	// type becomes INVALID and stays cached.
	public RequestType.ServiceRequestType getRequestType() {
        if (request_type == null) {
            RequestType anno = this.getAnnotation(RequestType.class);
            if (anno != null) {
            	this.request_type = anno.value();
            	if (this.method == null) {
            		this.method = anno.method();
            	}
            } else {
                request_type = RequestType.ServiceRequestType.INVALID;
            }
        }
        return request_type;
    }

    public void setRequestType(RequestType.ServiceRequestType requestType) {
        request_type = requestType;
    }
    
    // Mirror of getRequestType: also fills the request type if unset, and falls back to DEFAULT
    // when there is no annotation.
    public RequestType.HttpMethod getHttpMethod() {
        if (method == null) {
            RequestType anno = this.getAnnotation(RequestType.class);
            if (anno != null) {
                method = anno.method();
                if (request_type == null) {
                    request_type = anno.value();
                }
            } else {
                method = RequestType.HttpMethod.DEFAULT;
            }
        }
        return method;
    }

    // Cached after the first call: true only when an Authentication annotation says required, and
    // setLoginRequired replaces the cached value.
    public boolean isLoginRequired() {
        if (login_required == null) {
        	Authentication auth = this.getAnnotation(Authentication.class);
        	if(auth != null && auth.required()) {
        		login_required = true;
        	} else {
        		login_required = false;
        	}
        }
        return login_required;
    }
    
    // MFA counts as pending only for a login-required request whose credential has endpoint id 0
    // and an MFA-pending flag of TRUE.
    public boolean isMfaRequired() {
    	return this.isLoginRequired() 
    			&& this.cred != null
    			&& "0".equals(this.cred.getEndpointId())
    			&& this.cred.getMfaPending() == Boolean.TRUE;
    }

    public void setLoginRequired(boolean loginRequired) {
        login_required = loginRequired;
    }

	// authentication parameter
    @ServiceParam(name="sig", allowEmpty = false, required=ServiceParam.Required.AUTH, validationError = 1004)
	public String getSignature() {
		return this.signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	// Like sig, the sid and uid parameters must be set and non-empty only when login is required,
	// and fail with code 1004; both read from the credential object.
	@ServiceParam(name="sid", allowEmpty = false, required=ServiceParam.Required.AUTH, validationError = 1004)
    public String getSessionId() {
        return this.cred.getSessionId();
    }
    
    @ServiceParam(name="uid", allowEmpty = false, required=ServiceParam.Required.AUTH, validationError = 1004)
    public String getRequestorUsername() {
        return this.cred.getUserName();
    }
    
    // Object.clone makes a shallow copy, so the clone shares the parameter map, path list,
    // credential, validator and lock with the original; the exception cannot occur because the
    // class implements Cloneable.
    @Override
    public ServiceRequest clone(){
        try {
            return (ServiceRequest)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

}
