/*
 * Wraps the shared cloud REST client for device work: listing devices and filtering them by grid
 * flag and status, reading reservations, opening device or browser sessions, switching network
 * virtualization, and releasing devices. Every request uses the Cloud instance's REST client and
 * its timeouts. Opening a device session first re-reads the device to check that it is free or
 * held by the current user. It then asks the server for websocket links, makes relative links
 * absolute, follows one redirect step per link and wraps the resulting URIs in a DeviceConnection.
 * When a 500 reply carries a JSON error body, the open handler turns it into a BackendException
 * with a readable message.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.Reservation;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceKey;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.util.EntityUtils;

public class Devices {

	private static final boolean DEBUG = CloudClientDebug.isDebugEnabled("devices");
	private static final Logger LOG = Logger.getLogger(Devices.class.getName());
	
	/**
	 * Drains the body first so the connection can be reused. A 405 maps to false, any other status
	 * of 300 or above throws HttpResponseException, and anything below 300 maps to true.
	 */
	public static final ResponseHandler<Boolean> BOOLEAN_HANDLER = new ResponseHandler<Boolean>() {
		
		@Override
		public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			EntityUtils.consume(response.getEntity());
			StatusLine statusLine = response.getStatusLine();
			// 405 must be tested before the general 300-and-above branch, or it would throw
			// instead of returning false.
			if (statusLine.getStatusCode() == 405) {
				return Boolean.FALSE;
			} else if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),statusLine.getReasonPhrase());
			} else {
				return Boolean.TRUE;
			}
		}
	};
	
	public static final String ERROR_CANNOT_LOCK = "cannot lock device for execution.";
	
	private final Cloud cloud;
	
	
	public Devices(Cloud cloud) {
		super();
		this.cloud = cloud;
	}
	
	
	public List<Device> get() {
		return get(false);
	}
	public List<Device> get(boolean withGroupNames) {
		String path = Device.DEVICES_PATH;
		if (withGroupNames) {
			path = Device.DEVICES_PATH + "?withGroupNames=true";
		}
		return cloud.getRestClient().getList(path, Device.class, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * A lastDays value below 1 returns an empty list without any request. The window ends now:
	 * start and end are sent in seconds, while current_timestamp is sent in milliseconds.
	 */
	public List<Reservation> getReservations(int deviceId,int lastDays) {
		if (lastDays<1) {
			return new ArrayList<Reservation>();
		}
		long current = System.currentTimeMillis();
		// The 24L literal forces long arithmetic. With lastDays=25 the span is 2,160,000,000 ms,
		// which is above the int maximum of 2,147,483,647.
		long start = current - lastDays*24L*60*60*1000;
		return cloud.getRestClient().getList("/api/v2/devices/"+deviceId+"/reservations?start="+start/1000+"&end="+current/1000+"&current_timestamp="+current, Reservation.class, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * Looks the device up through the get-by-ids endpoint. Any result other than exactly one
	 * device, whether none or several, becomes a CloudException wrapping a 404.
	 */
	public Device getDevice(int deviceId) {
		List<Device> devices = cloud.getRestClient().getList("/api/v2/devices/get-by-ids?ids="+deviceId, Device.class, cloud.getTimeouts().shortOperation);
		if (devices.size() == 1) {
			return devices.get(0);
		}
		throw new CloudException(new HttpResponseException(404, "NOT FOUND"));
	}
	public List<Device> getGroup(int groupId) {
		return cloud.getRestClient().getList("/api/v2/device-groups/"+groupId+"/get-devices", Device.class, cloud.getTimeouts().shortOperation);
	}
	/**
	 * Keeps grid-enabled devices that are AVAILABLE or CLEANUP, or IN_USE by the current user.
	 * Because && binds tighter than ||, the user check applies only to IN_USE.
	 */
	public List<Device> getAvailableForCurrentUser() {
			return get().stream()
					.filter(Device::isGridEnabled)
					.filter(d->(d.getStatus()==Device.Status.AVAILABLE ||
									d.getStatus()==Device.Status.CLEANUP ||
									d.getStatus()==Device.Status.IN_USE&& cloud.getUser().equals(d.getCurrentUser())
							)) 
			.collect(Collectors.toList());
	}
	
	/**
	 * Unlike getAvailableForCurrentUser, an IN_USE device counts here no matter who holds it.
	 */
	public List<Device> getAvailable() {
		return get().stream()
				.filter(Device::isGridEnabled)
				.filter(d-> isAvailableStatus(d.getStatus()))
				.collect(Collectors.toList());
	}

	private boolean isAvailableStatus(Device.Status status) {
		return status==Device.Status.AVAILABLE || 
				status==Device.Status.CLEANUP ||
				status==Device.Status.IN_USE;
	}
	
	/**
	 * Holds the same three statuses as isAvailableStatus, so getConnected selects the same devices
	 * as getAvailable.
	 */
	private static final List<Device.Status> CONNECTED_STATUSES = Arrays.asList(Device.Status.AVAILABLE,Device.Status.IN_USE,Device.Status.CLEANUP);
	
	public List<Device> getConnected() {
		return get().stream()
				.filter(Device::isGridEnabled)
				.filter(d->CONNECTED_STATUSES.contains(d.getStatus()))
				.collect(Collectors.toList());
	}
	
	public List<Device> getGridSupportedDevices() {
		return get().stream().filter(Device::isGridEnabled).collect(Collectors.toList());
	}

	
	/**
	 * Gson target for open replies: regularLink and externalLink come back for device sessions,
	 * and url for browser sessions.
	 */
	private static class WebSocketInfo {
		public String regularLink;
		public String externalLink;
		//FOR WEB ONLY
		public String url;
	}
	
	public DeviceConnection openForAutomation(Device device) {
		return openDevice(device, true);
	}
	public DeviceConnection openForManual(Device device) {
		return openDevice(device, false);
	}
	private DeviceConnection openDevice(Device device,boolean automation) {
		Device updatedDevice = getDevice(device.getId());
		// Throws unless the freshly read status is AVAILABLE or the current user already holds the
		// device.
		if (updatedDevice.getStatus()!=Device.Status.AVAILABLE && !cloud.getUser().equals(updatedDevice.getCurrentUser())) {
			throw new BackendException(ERROR_CANNOT_LOCK);
		}

		WebSocketInfo r;
		// Servers below 12.12 take a PUT whose path carries the project id and a timestamp; newer
		// servers take a POST. Mode 2 means automation and 0 means manual.
		if (cloud.getVersion().isLowerThan(12,12)) {
			String path = "/api/v2/devices/"+device.getId()+"/webControl/"+cloud.getProjectId()+"/"+System.currentTimeMillis()+(automation ? "/xxx/2/false": "/xxx/0/false");
			r = cloud.getRestClient().put(null,path,OPEN_DEVICE_HANDLER,cloud.getTimeouts().longOperation);		
		} else {
			String path = "/api/v2/devices/"+device.getId()+"/webControl/"+(automation ? 2 : 0);
			r = cloud.getRestClient().post(path,OPEN_DEVICE_HANDLER,cloud.getTimeouts().longOperation);
		}
		if (DEBUG) {
			System.out.println("openForAutomation "+device.getId()+": externalLink="+r.externalLink);
			System.out.println("openForAutomation "+device.getId()+": regularLink="+r.regularLink);
		}
		
		// Links are made absolute before the list is built, so the duplicate check compares full
		// URLs.
		fixLinks(r);

		// The external link goes first, and the regular link is added only when it differs, so the
		// list holds zero to two entries.
		List<String> links = new ArrayList<>();
		if (r.externalLink!=null) {
			links.add(r.externalLink);
		}
		if (r.regularLink!=null && !links.contains(r.regularLink)) {
			links.add(r.regularLink);
		}
		// URI.create throws IllegalArgumentException on a malformed link, and this block rethrows
		// it as InvalidCloudResponseException.
		try {
			return new DeviceConnection(//
					cloud, //
					new DeviceKey(device), //
					links
						.stream()
						.map(URI::create)
						.map(this::followRedirect)
						.collect(Collectors.toList())//					
					);
		} catch (IllegalArgumentException e) {
			throw new InvalidCloudResponseException(e.getMessage(), e);
		}

	}

	/**
	 * Open new session for selenium
	 */
	public DeviceConnection openWeb(String browserType, String platform, String browserVersion,
			String browserOs, String agentName, String cloudServerBaseUrl) {

		// Only non-null arguments become JSON properties, so the server receives just the fields
		// the caller set.
		JsonObject jo = new JsonObject();
		if (browserType != null)
			jo.addProperty("browserType", browserType);
		if (platform != null)
			jo.addProperty("platform", platform);
		if (browserVersion != null)
			jo.addProperty("browserVersion", browserVersion);
		if (browserOs != null)
			jo.addProperty("browserOs", browserOs);
		if (agentName != null)
			jo.addProperty("agentName", agentName);
		if (cloudServerBaseUrl != null)
			jo.addProperty("cloudServerBaseUrl", cloudServerBaseUrl);

		WebSocketInfo r = cloud.getRestClient().put(
				jo.toString(), "/api/v2/selenium-agents/open-manual",
				OPEN_DEVICE_HANDLER, cloud.getTimeouts().longOperation);

		if (DEBUG)
			System.out.println("openForWeb : externalLink=" + r.url);

		fixLinks(r);

		List<String> links = new ArrayList<>();
		if (r.url != null && !links.contains(r.url))
			links.add(r.url);

		try {
			// A browser session has no device, so no DeviceKey is passed.
			return new DeviceConnection(//
					cloud, //
					null, //
					links 
					.stream()
					.map(URI::create)
					.map(this::followRedirect)
					.collect(Collectors.toList())//
					);
		} catch (IllegalArgumentException e) {
			throw new InvalidCloudResponseException(e.getMessage(), e);
		}

	}

	/**
	 * Sends one GET. On a 301, 302 or 303 with a Location header it returns that location, with
	 * the original fragment appended because fragments are not sent to the server. Any other
	 * status, a missing header, an invalid Location or a CloudException is logged where relevant,
	 * and the original URI is returned.
	 */
	private URI followRedirect(URI uri) {
		try {
			return cloud.getRestClient().execute(new HttpGet(uri), response->{
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || //301
					statusCode == HttpStatus.SC_MOVED_TEMPORARILY || //302
					statusCode == HttpStatus.SC_SEE_OTHER	 //303
					) {
					Header locationHeader = response.getFirstHeader("Location");
					if (locationHeader != null) {
						String location = locationHeader.getValue();
						try {
							return new URI(uri.getFragment() == null ? location : location + "#" + uri.getFragment());
						} catch (URISyntaxException e) {
							//log this invalid redirect
							LOG.log(Level.SEVERE,"Error creating redirected location " + location, e);
							return uri;
						}
					}
				}
				return uri;			
			}, cloud.getTimeouts().shortOperation);
		} catch (CloudException e) {
			//log the error and return the original link
			LOG.log(Level.SEVERE,"Error checking redirects " + uri, e);
			return uri;
		}
	}
	
	/**
	 * Always returns true; a failure in enableNetworkVirtualization propagates as an exception
	 * instead.
	 */
	@Deprecated
	public boolean enableNV(int deviceId) {
		enableNetworkVirtualization(deviceId);
		return true;
	}
	public void enableNetworkVirtualization(int deviceId) {
		cloud.getRestClient().put(null, "/api/v2/devices/"+deviceId+"/enable-nv", Rest.VOID_HANDLER, cloud.getTimeouts().shortOperation);
	}
	public void disableNetworkVirtualization(int deviceId) {
		cloud.getRestClient().put(null, "/api/v2/devices/"+deviceId+"/disable-nv", Rest.VOID_HANDLER, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * Gson target for the JSON body of a 500 reply to an open request.
	 */
	private static class Error500 {
		String message;
		String deviceName;
		String status;
		String type;
	}
	
	/**
	 * On a 500 with a JSON-looking body whose status is "error", LICENSE and NOT_ENOUGH_TOKENS map
	 * to fixed messages, and any other non-empty message is passed through. Unparseable JSON is
	 * ignored. Everything else reaches AbstractResponseHandler, which throws HttpResponseException
	 * for statuses of 300 and above and otherwise calls handleEntity.
	 */
	private static final ResponseHandler<WebSocketInfo> OPEN_DEVICE_HANDLER=new AbstractResponseHandler<Devices.WebSocketInfo>() {

		private final Gson gson = new Gson();
		
		@Override
		public WebSocketInfo handleResponse(HttpResponse response) throws IOException {
			if (response.getStatusLine().getStatusCode() == 500) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String entityContents = EntityUtils.toString(entity);
					if (entityContents.startsWith("{")) { //looks like JSON
						if (DEBUG) {
							System.out.println("ERROR openForAutomation "+entityContents);
						}
						try { 
							Error500 error500 = gson.fromJson(entityContents, Error500.class);
							if ("error".equals(error500.status)) {								
								if ("LICENSE".equals(error500.type)) {
									throw new BackendException("Cannot reserve device. No available license.");
								}
								if ("NOT_ENOUGH_TOKENS".equals(error500.type)) {
									throw new BackendException("Cannot reserve device. Not enough tokens.");
								}
								if (error500.message != null && !error500.message.isEmpty()) {									
									throw new BackendException(error500.message);
								}
							}
						} catch (JsonParseException e) {
						}
					}
				}
				
			}
			return super.handleResponse(response);
		}
		
		@Override
		public WebSocketInfo handleEntity(HttpEntity entity) throws IOException {
			// Parses the success body into WebSocketInfo.
			return gson.fromJson(EntityUtils.toString(entity), WebSocketInfo.class);
		}
	};
	
	
	/**
	 * Rewrites in place any link that starts with "/" as server-relative. For example, "/ws/5"
	 * becomes cloud.getUrl() followed by "/ws/5".
	 */
	private void fixLinks(WebSocketInfo r) {
		if (r.externalLink!=null && r.externalLink.startsWith("/")) {
			r.externalLink = cloud.getUrl()+r.externalLink;
		}
		if (r.regularLink!=null && r.regularLink.startsWith("/")) {
			r.regularLink = cloud.getUrl()+r.regularLink;
		}
		if (r.url != null && r.url.startsWith("/")) {
			r.url = cloud.getUrl()+r.url;
		}
	}	

	/**
	 * Returns false when the server answers 405, as handled by BOOLEAN_HANDLER.
	 */
	public boolean releaseDevice(int deviceId) {
		return cloud.getRestClient().put(null, "/api/v2/devices/"+deviceId+"/release", BOOLEAN_HANDLER, cloud.getTimeouts().shortOperation);
	}
	/**
	 * The boolean is discarded, so a 405 passes silently while other error statuses still throw.
	 * This call uses the long timeout.
	 */
	public void finishCleanup(int deviceId) {
		cloud.getRestClient().put(null, "/api/v2/devices/"+deviceId+"/cleanup/finish", BOOLEAN_HANDLER, cloud.getTimeouts().longOperation);
	}

	

}
