package com.belvivik.validator;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringFilter;
import com.belvivik.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validation is keyed by field names taken from public no-argument getters. Every field added to
 * requiredFields stays there, because nothing here removes entries, so later checks require them
 * too. A Checkable's own required fields apply to its check only.
 */
public class Validator {
	
	/*
	 * Field type static patterns.
	 */
	public final static String EMAIL_REGEX = "\\b[a-zA-Z0-9._%+-:]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b";
	public static Pattern EMAIL = Pattern.compile(EMAIL_REGEX);
	
	/**
	 * These patterns are applied with matches(), so they must cover the whole value. Because '.'
	 * excludes line terminators, multi-line text fails, and the numbers are length limits.
	 */
	public static Pattern PATH = Pattern.compile(".{1,260}");
	public static Pattern ACCESSRIGHTS = Pattern.compile(".{1,1}");
	public static Pattern STATUS = Pattern.compile(".{1,16}");
	public static Pattern USERNAME = EMAIL;
	public static Pattern DESCRIPTION = Pattern.compile(".{1,256}");
	public static Pattern FIELDNAME = Pattern.compile(".{1,64}");
	/**
	 * An example that passes is "+1 555-0100": an optional plus, then up to 20 digits, spaces or
	 * hyphens.
	 */
	public static Pattern PHONENUMBER = Pattern.compile("\\s*\\+?[\\d\\s-]{1,20}");
	public static Pattern TYPE = Pattern.compile(".{1,16}");
	public static Pattern TIMESTAMP = Pattern.compile(".{1,64}");
	public static Pattern TEXT = Pattern.compile(".{1,520}");
	public static Pattern INTEGER = Pattern.compile("\\d{1,11}");
	
	public final static String HEX_REGEX = "^[\\da-fA-F]+$";
	public static Pattern HEX = Pattern.compile(HEX_REGEX);
	
	public final static String UUID_REGEX = "^[\\da-fA-F]{8}(-[\\da-fA-F]{4}){3}-[\\da-fA-F]{12}$";
	public static Pattern UUID = Pattern.compile(UUID_REGEX);
	
	/**
	 * This accepts either an unsigned number of up to 11 digits or an 8-4-4-4-12 hex UUID.
	 */
	public final static String ID_UUID_REGEX = "^\\d{1,11}$|^[\\da-fA-F]{8}(-[\\da-fA-F]{4}){3}-[\\da-fA-F]{12}$";
	public static Pattern ID_UUID = Pattern.compile(ID_UUID_REGEX);
	public static Pattern ID = ID_UUID;
	
	/*
	 * Prefix of the status names for invalid field formats
	 */
	public final static String FORMAT_ERROR_PREFIX = "INVALID_FORMAT_";
	
	/*
	 * Field pattern public instances
	 */
	public static Pattern idPattern = ID;
	/**
	 * The constructor registers every public field whose name ends in "Pattern" under its name
	 * minus that suffix. For example, uuidPattern checks getUuid(), so renaming one of these
	 * fields changes which getter it validates.
	 */
	public static Pattern uuidPattern = UUID;
	public static Pattern actionNamePattern = FIELDNAME;
	public static Pattern typePattern = TYPE;
	public static Pattern creatorIdPattern = ID;
	public static Pattern notifySmsPattern = PHONENUMBER;
	public static Pattern notifySmsMessagePattern = Pattern.compile(".{1,160}");
	public static Pattern notifyEmailPattern = USERNAME;
	public static Pattern notifyEmailMessagePattern = Pattern.compile(".{1,256}");
	public static Pattern statusPattern = STATUS;
	public static Pattern companyIdPattern = ID;
	public static Pattern defaultCircleIdPattern = ID;
	public static Pattern usernamePattern = USERNAME;
	public static Pattern passwordPattern = Pattern.compile(".{5,256}");
	/**
	 * Empty values never reach a pattern, because _check skips them first.
	 */
	public static Pattern saltPattern = Pattern.compile(".{0,32}");
	public static Pattern firstNamePattern = Pattern.compile(".{1,32}");
	public static Pattern lastNamePattern = Pattern.compile(".{1,64}");
	public static Pattern languagePattern = Pattern.compile(".{2,2}");
	public static Pattern themePattern = Pattern.compile(".{1,8}");
	public static Pattern phoneNumberPattern = PHONENUMBER;
	public static Pattern streetAddressPattern = Pattern.compile(".{1,512}");
	public static Pattern cityPattern = Pattern.compile(".{1,32}");
	public static Pattern postalCodePattern = Pattern.compile(".{1,12}");
	public static Pattern countryPattern = Pattern.compile(".{2,2}");
	public static Pattern descriptionPattern = DESCRIPTION;
	public static Pattern failedLoginPattern = INTEGER;
	public static Pattern reasonForLockPattern = TYPE;
	public static Pattern parentCircleIdPattern = ID;
	/**
	 * The constructor does not register this field, because its name does not end in "Pattern".
	 */
	public static Pattern certificatePath = PATH;
	public static Pattern namePattern = PATH;
	public static Pattern pathPattern = PATH;
	public static Pattern ownerIdPattern = ID;
	public static Pattern ownerPattern = USERNAME;
	public static Pattern circleIdPattern = ID;
	public static Pattern circleNamePattern = FIELDNAME;
	public static Pattern endpointKeyPattern = Pattern.compile(".{1,32}");
	public static Pattern endpointTypePattern = TYPE;
	public static Pattern validFromPattern = TIMESTAMP;
	public static Pattern expiryPattern = TIMESTAMP;
	public static Pattern assetTagPattern = Pattern.compile(".{1,64}");
	public static Pattern gatewayNamePattern = Pattern.compile(".{1,64}");
	public static Pattern gatewayTypePattern = TYPE;
	public static Pattern administratorIdPattern = ID;
	public static Pattern policyIdPattern = ID;
	public static Pattern policyNamePattern = FIELDNAME;
	public static Pattern gatewayIdPattern = ID;
	public static Pattern endpointIdPattern = ID;
	public static Pattern senderPattern = USERNAME;
	public static Pattern actionIdPattern = ID;
	public static Pattern incidentTimeStampPattern = TIMESTAMP;
	public static Pattern actionTimeStampPattern = TIMESTAMP;
	public static Pattern keywordTargetPattern = TEXT;
	public static Pattern semanticTargetPattern = TEXT;
	public static Pattern fingerprintTargetPattern = TEXT;
	public static Pattern gatewayTargetPattern = TEXT;
	public static Pattern action1IdPattern = ID;
	public static Pattern action2IdPattern = ID;
	public static Pattern action3IdPattern = ID;
	public static Pattern action4IdPattern = ID;
	public static Pattern action5IdPattern = ID;
	public static Pattern userIdPattern = TEXT;
	public static Pattern creationDatePattern = TIMESTAMP;
	public static Pattern lastSyncDatePattern = TIMESTAMP;
	public static Pattern lastSyncStatusPattern = TYPE;
	public static Pattern storageQuotaPattern = INTEGER;
	public static Pattern secretKeyPattern = Pattern.compile(".{1,256}");
	public static Pattern accesskeyIdPattern = Pattern.compile(".{1,256}");
	public static Pattern privateBucketPattern = PATH;
	public static Pattern sharedBucketPattern = PATH;
	public static Pattern storageSizePattern = INTEGER;
	public static Pattern cloudTypePattern = TYPE;
	public static Pattern conflictResolvePattern = TYPE;
	/**
	 * This accepts 1 to 99999 with no leading zero.
	 */
	public static Pattern backupIntervalPattern = Pattern.compile("[1-9]\\d{0,4}");
	public static Pattern concurrentConnectionsPattern = Pattern.compile("[1-9]\\d{0,2}");
	public static Pattern companyNamePattern = Pattern.compile(".{1,64}");
	public static Pattern addressPattern = Pattern.compile(".{1,512}");
	public static Pattern contactNamePattern = Pattern.compile(".{1,64}");
	public static Pattern contactPhonePattern = PHONENUMBER;
	public static Pattern contactEmailPattern = USERNAME;
	public static Pattern headerPattern = Pattern.compile(".{1,1024}");
	public static Pattern urlPattern = Pattern.compile(".{1,256}");
	public static Pattern datePattern = TIMESTAMP;
	public static Pattern serviceNamePattern = Pattern.compile(".{1,64}");
	/**
	 * This accepts 0 to 120, with leading zeros allowed for values up to 99, so "007" passes and
	 * "121" fails.
	 */
	public static Pattern defaultUserCertExpiryPattern = Pattern.compile("0?[0-9]?[0-9]|1[01][0-9]|120");

	/*
	 * Instance variables.
	 */
	protected ServiceLogger logger = Log.getLogger(this.getClass());
	protected Map<String, Integer> statusMap = new HashMap<String, Integer>();
	protected Map<String, Pattern> patterns = new HashMap<String, Pattern>();
	protected Map<String, FieldChecker> checkers = new HashMap<String, FieldChecker>();
	protected Set<String> requiredFields = new HashSet<String>();

	public interface FieldChecker {
		public <T> boolean check(Object field, Class<T> returnType);
	}

	public Validator() {
		/*
		 * Build a map using the name and value of the INT static fields of the
		 * StatusCode class. This map is used to map the field name to the status
		 * code of "INVALID FORMAT".
		 */
		for (Field f : StatusCode.class.getFields()) {
			// Only primitive int fields are read, and getInt(null) works only for static ones. A
			// non-static int field throws, and the exception is logged.
			if (f.getType() == int.class) {
				try {
					statusMap.put(f.getName(), f.getInt(null));
				} catch (Exception ex) {
					logger.warn("Unable to build status map for {}", f.getName());
				}
			}
		}
		
		/*
		 * Build a map of field names to its corresponding regular expression. The field name is
		 * used as the key, and the Pattern is the value.
		 */
		for (Field f : this.getClass().getFields()) {
			// getClass() means a subclass's public pattern fields are registered as well.
			String name = f.getName();
			// use reflection to find all the pattern public/static fields
			if (name.endsWith("Pattern") && f.getType().isAssignableFrom(Pattern.class)) {
				//remove the suffix "Pattern" from the name
				name = name.substring(0, (name.length() - 7));
				
				try {
					patterns.put(name, (Pattern) f.get(this));
				} catch (Exception ex) {
					logger.warn("Unable to get pattern {}", f.getName(), ex);
				}
			}
		}
		
		/*
		 * Create field checkers for all the "isValid" prefixed methods
		 */
		for (final Method checkerMethod : this.getClass().getMethods()) {
			String name = checkerMethod.getName();
			Class<?>[] paramTypes = checkerMethod.getParameterTypes();
			if (name.startsWith("isValid")) {
				if ((paramTypes != null && paramTypes.length == 1)) {
					// This drops "isValid" (7 characters) and lowercases the next character. For
					// example, isValidHexString is registered as "hexString".
					String fn = name.substring(7, 8).toLowerCase() + name.substring(8);
					// If two methods map to the same name, the later one wins, and the order of
					// getMethods() is unspecified.
					checkers.put(fn, new FieldChecker() {
						public <T> boolean check(Object field, Class<T> returnType) {
							boolean valid = false;
							// A null value or a null type yields false without a log entry.
							if (field != null && returnType != null) {
								// The getter's return type must be the checker's parameter type or
								// a supertype of it. A String getter passes for
								// isValidHexString(String), but a primitive int getter fails for
								// an Integer parameter.
								if (returnType.isAssignableFrom(paramTypes[0])) {
									try {
										// The isValid methods here are static, so the receiver is
										// ignored. A non-Boolean or null result throws inside the
										// try, and the check yields false.
										valid = (Boolean) checkerMethod.invoke(this, field);
									} catch (Exception ex) {
										logger.warn("FieldChecker: failed to invoke checker method.");
										valid = false;
									}
								} else {
									logger.warn("FieldChecker: type mismatch.");
									valid = false;
								}
							}
							return valid;
						}
					});
				}
			}
		}
	}
	
	/**
	 * For example, "email" becomes INVALID_FORMAT_EMAIL. The prefix test is case-sensitive, so a
	 * lowercase "invalid_format_x" gets a second prefix.
	 */
	public void addStatus(String fieldName, int status) {
		if (fieldName != null && !fieldName.isEmpty() ) {
			String key;
			if (!fieldName.startsWith(FORMAT_ERROR_PREFIX)) {
				key = FORMAT_ERROR_PREFIX + fieldName.toUpperCase();
			} else {
				key = fieldName.toUpperCase();
			}
			statusMap.put(key, status);
		}
	}
	
	/**
	 * The key is not normalised, so it must equal the getter-derived name, such as "firstName".
	 */
	public void addPattern(String fieldName, Pattern p) {
		if (fieldName != null && !fieldName.isEmpty() && p != null) {
			patterns.put(fieldName, p);
		}
	}
	
	public void addFieldChecker(String fieldName, FieldChecker checker) {
		if (fieldName != null && !fieldName.isEmpty() && checker != null) {
			checkers.put(fieldName, checker);			
		}
	}
	
	public void addRequiredField(String fieldName) {
		if (fieldName != null && !fieldName.isEmpty()) {
			requiredFields.add(fieldName);
		}
	}
	
	/**
	 * Null elements are added as they are, and a null or empty array changes nothing.
	 */
	public void addRequiredFields(String[] fieldNames) {
		if (fieldNames != null && fieldNames.length > 0) {
			for (String fieldName : fieldNames)
				requiredFields.add(fieldName);
		}
	}

	/**
	 * Uppercasing removes camel-case boundaries, so "emailFilter" looks up
	 * INVALID_FORMAT_EMAILFILTER. A null name throws.
	 */
	public int getStatus(String fieldName) {
		/*
		 * Get the status code of "INVALID FORMAT" and if there's no status code for this
		 * particular field return the default status code.
		 */
		String key = FORMAT_ERROR_PREFIX + fieldName.toUpperCase();
		Integer s = statusMap.get(key);
		return (s != null) ? s.intValue() : 10002;
	}
	
	/**
	 * Check the fields of an object against its required fields, patterns and field checkers.
	 * @param entity the object to check
	 * @return A list of errors, or null if entity is null
	 */
	public synchronized List<Integer> check(Checkable entity) {
		List<Integer> errors = null;
		if (entity != null) {
			// These names are added to a copy, so later checks on this instance don't require them.
			Set<String> shared = requiredFields;
			requiredFields = new HashSet<String>(shared);
			addRequiredFields(entity.getRequiredFields());
			try {
				errors = _check(entity);
			} finally {
				requiredFields = shared;
			}
		}
		return errors;
		
	}
	
	/**
	 * A Checkable whose static type is Object resolves to this overload, so its required fields
	 * are not merged.
	 */
	public synchronized List<Integer> check(Object entity) {
		return _check(entity);
	}
	
	/**
	 * {@code check} iterates through all methods starting with "get" and looks up
	 * getter field name and optionally return a list of status
	 * codes corresponding to fields that did not pass verification.
	 * 
	 * If no errors were detected or no fields were defined for the object,
	 * an empty list will be returned.
	 * 
	 * If entity is null, null will be returned.
	 * @param entity the object to check
	 * @return A list of errors, or null
	 */
	
	protected List<Integer> _check(Object entity) {
		List<Integer> errors = null;
		if (entity != null) {
			logger.debug("Validating object of class {}", entity.getClass());
			errors = new LinkedList<Integer>();
			
			
			// getMethods() includes inherited getters such as getClass(), which is checked as
			// field "class". The order of reported errors follows getMethods() and is unspecified.
			for (Method m : entity.getClass().getMethods()) {
				String fn = m.getName();
				if (fn != null && fn.startsWith("get") && !fn.equals("getEntity")) {
					Class<?>[] args = m.getParameterTypes();
					if (args != null && args.length == 0) {
						// For example, getFirstName maps to "firstName".
						String field = fn.substring(3, 4).toLowerCase() + fn.substring(4);
						Object value = null;
						boolean field_required = requiredFields.contains(field);
						
						try {
							value = m.invoke(entity);
						} catch (Exception ex) {
							logger.error("Unable to invoke getter for field={}", field, ex);
							if (field_required) {
								// required field cannot be accessed
								errors.add(Integer.valueOf(getStatus(field)));
							}
						}
						
						// Values are compared through toString(), so Integer 42 is tested as "42",
						// and an empty string counts as missing.
						if (value != null && !StringUtil.isNullOrEmpty(value.toString())) {
							Pattern p = patterns.get(field);
							if (p != null) {
								if (!match(p, value.toString())) {
									int stat = getStatus(field);
									errors.add(Integer.valueOf(stat));
									logger.warn("field ({}) failed regular expression check. stat={}", field, stat);
								} else {
									logger.debug("field {} validated by regular expression.", field);
								}
							}
							
							// A field can fail both its pattern and its checker, which adds the
							// same status twice.
							FieldChecker c = checkers.get(field);
							if (c != null) {
								Class<?> returnType = m.getReturnType();
								if (!c.check(value, returnType)) {
									logger.warn("field {} failed to be validated by field checker.", field);
									errors.add(Integer.valueOf(getStatus(field)));
								}
								logger.debug("field {} validated by field checker.", field);
							}
						} else if (field_required) {
							logger.error("field={} is required but the value is null/empty", field);
							errors.add(Integer.valueOf(getStatus(field)));
						}
					}
				}
			}
			// The list is empty, not null, when nothing fails.
			logger.debug("Validation errors ({}): {}", errors.size(), JsonUtil.toJsonString(errors));
		}
		return errors;
	}

    protected boolean match(Pattern pattern, String s) {
    	return (pattern != null && s != null) ? pattern.matcher(s).matches() : false;
    }
    
    /**
     * This is registered as checker "emailFilterWhiteList".
     */
    public static boolean isValidEmailFilterWhiteList(String filterStr) {
    	return isValidEmailFilter(filterStr);
    }
    
    /**
     * This is registered as checker "emailFilterBlackList".
     */
    public static boolean isValidEmailFilterBlackList(String filterStr) {
    	return isValidEmailFilter(filterStr);		
    }
    
    public static boolean isValidEmailFilter(String filterStr) {
    	StringFilter sf = new StringFilter();
    	// The filter is valid whenever parseList returns any non-null result.
    	Object rst = sf.parseList(filterStr);
    	return (rst != null);
    }
    
    public static boolean isValidHexString(String hexStr) {
    	// The string must be non-empty, of even length and all hex, so "0aFF" passes and "abc"
    	// fails.
    	return hexStr == null || hexStr.length() == 0 || hexStr.length() % 2 != 0 ? false :  HEX.matcher(hexStr).matches();
    }
}
