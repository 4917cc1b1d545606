/*
 * Stand-in speaker, written for this project's runs (not part of Cling): a plain UPnP MediaRenderer
 * living in this process, with AVTransport and RenderingControl. The UpnpService announces one per
 * name in the system property "standin.speakers" (comma separated; none when it is absent).
 * Transport states NO_MEDIA_PRESENT, STOPPED, PLAYING and PAUSED_PLAYBACK; Play fetches the current
 * URI over HTTP and plays only if that answers 200; the position advances with time against the
 * duration of the metadata's DIDL res, and at the end the next URI plays if one was set, else it
 * stops. Seek takes a REL_TIME target in H:MM:SS only, as a renderer does. Volume 0..100. Removing
 * its device from the registry makes it unreachable; setAnswering(false) makes it stop answering.
 */
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.TransportState;

public class StandInSpeaker implements ActionExecutor {

	/** A model name the app has no special case for, so it takes its plain 0..100 volume path. */
	public static final String MODEL_NAME = "Stand-in Renderer";

	private final RemoteDevice device;
	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private String uri, metaData, nextUri, nextMetaData;
	private long durationMs, positionMs, startedAt;
	private int volume = 50;
	private boolean answering = true;

	public static void announce(Registry registry, String names) {
		if (names != null)
			for (String name : names.split(","))
				if (!name.trim().isEmpty())
					registry.addDevice(new StandInSpeaker(name.trim()).getDevice());
	}

	/** The UDN follows from the name, so a speaker keeps it from run to run. */
	public StandInSpeaker(String name) {
		UDN udn = new UDN(UUID.nameUUIDFromBytes(("standin:" + name).getBytes(StandardCharsets.UTF_8)).toString());
		device = new RemoteDevice(new DeviceIdentity(udn), new DeviceType("schemas-upnp-org", "MediaRenderer", 1),
				new DeviceDetails(name, new ModelDetails(MODEL_NAME)), null,
				new Service(new UDAServiceType("AVTransport"), this),
				new Service(new UDAServiceType("RenderingControl"), this));
	}

	public RemoteDevice getDevice() {
		return device;
	}

	/** While off, each action gets no answer until it is on again, and then fails as timed out. */
	public synchronized void setAnswering(boolean on) {
		answering = on;
		notifyAll();
	}

	public synchronized void execute(ActionInvocation in) throws Exception {
		if (!answering) {
			while (!answering)
				wait();
			throw new Exception("Request timed out: " + in.getActionName());
		}
		advance();
		String action = in.getActionName();
		switch (action) {
		case "SetAVTransportURI":
			load((String) in.getInput("CurrentURI"), (String) in.getInput("CurrentURIMetaData"));
			break;
		case "SetNextAVTransportURI":
			nextUri = (String) in.getInput("NextURI");
			nextMetaData = (String) in.getInput("NextURIMetaData");
			break;
		case "Play":
			require(state != TransportState.NO_MEDIA_PRESENT, action);
			if (state != TransportState.PLAYING) {
				int code = httpGet(uri);
				if (code != 200)
					throw new Exception("716 Resource not found: GET " + uri + " answered " + code);
				state = TransportState.PLAYING;
				startedAt = System.currentTimeMillis();
			}
			break;
		case "Pause":
			require(state == TransportState.PLAYING || state == TransportState.PAUSED_PLAYBACK, action);
			state = TransportState.PAUSED_PLAYBACK;
			break;
		case "Stop":
			if (state != TransportState.NO_MEDIA_PRESENT) {
				state = TransportState.STOPPED;
				positionMs = 0;
			}
			break;
		case "Seek":
			require(state != TransportState.NO_MEDIA_PRESENT && in.getInput("Unit") == SeekMode.REL_TIME, action);
			if (!String.valueOf(in.getInput("Target")).matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?"))
				throw new Exception("711 Illegal seek target: " + in.getInput("Target"));
			positionMs = ModelUtil.fromTimeString((String) in.getInput("Target")) * 1000;
			if (durationMs > 0)
				positionMs = Math.min(positionMs, durationMs);
			break;
		case "GetMediaInfo":
			in.setOutput("CurrentURI", uri);
			in.setOutput("CurrentURIMetaData", metaData);
			in.setOutput("NextURI", nextUri);
			in.setOutput("NextURIMetaData", nextMetaData);
			in.setOutput("MediaDuration", ModelUtil.toTimeString(durationMs / 1000));
			break;
		case "GetTransportInfo":
			in.setOutput("CurrentTransportState", state.getValue());
			in.setOutput("CurrentTransportStatus", "OK");
			break;
		case "GetPositionInfo":
			in.setOutput("TrackURI", uri);
			in.setOutput("TrackMetaData", metaData);
			in.setOutput("TrackDuration", ModelUtil.toTimeString(durationMs / 1000));
			in.setOutput("RelTime", ModelUtil.toTimeString(positionMs / 1000));
			break;
		case "GetCurrentTransportActions":
			in.setOutput("Actions", state == TransportState.NO_MEDIA_PRESENT ? ""
					: state == TransportState.STOPPED ? "Play,Seek"
					: state == TransportState.PLAYING ? "Stop,Pause,Seek" : "Play,Stop,Seek");
			break;
		case "GetVolume":
			in.setOutput("CurrentVolume", volume);
			break;
		case "SetVolume":
			long v = ((Number) in.getInput("DesiredVolume")).longValue();
			if (v < 0 || v > 100)
				throw new Exception("402 Invalid Args: volume " + v);
			volume = (int) v;
			break;
		default:
			throw new Exception("401 Invalid Action: " + action);
		}
	}

	/** Moves the position on by the time played since the last call, and ends the track at its duration. */
	private void advance() {
		if (state != TransportState.PLAYING)
			return;
		long now = System.currentTimeMillis();
		positionMs += now - startedAt;
		startedAt = now;
		if (durationMs > 0 && positionMs >= durationMs) {
			if (nextUri == null) {
				state = TransportState.STOPPED;
				positionMs = 0;
				return;
			}
			load(nextUri, nextMetaData);
			nextUri = nextMetaData = null;
			if (httpGet(uri) == 200)
				state = TransportState.PLAYING;
		}
	}

	private void load(String newUri, String newMetaData) {
		uri = newUri;
		metaData = newMetaData;
		durationMs = durationOf(newMetaData);
		positionMs = 0;
		state = newUri == null || newUri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
	}

	private void require(boolean allowed, String action) throws Exception {
		if (!allowed)
			throw new Exception("701 Transition not available: " + action + " in " + state);
	}

	/** The duration of the first item's first res, or 0 when the metadata gives none. */
	private static long durationOf(String metaData) {
		try {
			return ModelUtil.fromTimeString(new DIDLParser().parse(metaData).getItems().get(0).getFirstResource().getDuration()) * 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	private static int httpGet(String uri) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(uri).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			return c.getResponseCode();
		} catch (IOException | RuntimeException e) {
			return -1;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
