/*
 * Serializable carrier for one inbound message as it moves through the hub. It holds the message
 * text, identity and timing fields, routing names, a final-message flag and an open map of extra
 * properties. Only serviceSource is fixed, set once by the constructor; every other field is
 * mutable and starts null, except finalMessage, which starts false.
 */
package snap.hub.message;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * In bound message that is being processed.
 */
public class MessageIn implements Serializable {

	private static final long serialVersionUID = 1L;
	private String guid;
	private String externalSessionId;
	private Date recieved;
	private Date expired;
	private String serviceSource;
	private String respondTo;
	private String messageManagerName;
	private String source;
	private String message;
	private boolean finalMessage = false;
	/**
	 * Each message owns its own map, created here, and values are restricted to Serializable so
	 * the whole message can still be serialized.
	 */
	private Map<String,Serializable> properties = new HashMap<String, Serializable>();
	
	/**
	 * Creates a new in bound message with a service source
	 * @param serviceSource where the request comes from
	 */
	public MessageIn(String serviceSource) {
		// There is no setter for serviceSource, so the value given here stays with the message for
		// its whole life.
		this.serviceSource = serviceSource;
	}

	/**
	 * Global unique ID for the message
	 */
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * the session ID used in the end system
	 */
	public String getExternalSessionId() {
		return externalSessionId;
	}

	public void setExternalSessionId(String externalSessionId) {
		this.externalSessionId = externalSessionId;
	}

	public Date getRecieved() {
		return recieved;
	}

	public void setRecieved(Date recieved) {
		this.recieved = recieved;
	}

	public Date getExpired() {
		return expired;
	}

	public void setExpired(Date expired) {
		this.expired = expired;
	}

	/**
	 * Originator of the request
	 */
	public String getServiceSource() {
		return serviceSource;
	}

	/**
	 * Who should we respond to
	 */
	public String getRespondTo() {
		return respondTo;
	}

	public void setRespondTo(String respondTo) {
		this.respondTo = respondTo;
	}

	/**
	 * Where is the message from
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Additional properties other then message and context that could be described within the message. i.e. content type of message
	 */
	public Map<String, Serializable> getProperties() {
		// Returns the live map rather than a copy, so puts through it change the message just as
		// setProperty does.
		return properties;
	}
	
	public Serializable getProperty(String key) {
		return properties.get(key);
	}
	
	public void setProperty(String key, Serializable value) {
		// A repeated key overwrites the earlier value, following HashMap.put.
		properties.put(key, value);
	}
	
	public String getMessageManagerName() {
		return messageManagerName;
	}

	public void setMessageManagerName(String messageManagerName) {
		this.messageManagerName = messageManagerName;
	}

	public boolean isFinalMessage() {
		return finalMessage;
	}

	public void setFinalMessage(boolean finalMessage) {
		this.finalMessage = finalMessage;
	}

	
}
