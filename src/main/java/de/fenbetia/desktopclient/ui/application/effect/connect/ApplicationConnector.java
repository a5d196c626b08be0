/*
 * Two-way bridge between the store and the web UI. Outgoing shared actions are moved onto the
 * Swing event thread, tagged with their registry type, serialized to JSON and passed to the
 * dispatch function of every connected frame. A frame whose call throws is removed. Actions that
 * arrive before any frame connects wait in a startup queue, which connect replays. Calls from
 * JavaScript carry a JSON action whose type field picks the class to read it into, and the result
 * is marked incoming and dispatched to the store.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsFunctionCallback;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.workflow.WorkflowActionRegistry;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;

import jakarta.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Singleton
public class ApplicationConnector implements JsFunctionCallback {
	private final ObjectMapper mapper = ObjectMapperProvider.get();
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private final Store store;
	private final List<SharedAction> startupActionQueue = new ArrayList<>();
	/**
	 * One connector per frame: connecting the same frame again replaces it, and isConnected holds
	 * while any entry remains.
	 */
	private final Map<Frame, JavaScriptConnector> javascriptConnectors = new ConcurrentHashMap<>();

	JavascriptConsoleBridge console;

	Map<String, Class<? extends Action>> eventMap = WorkflowActionRegistry.ACTION_MAP;

	public ApplicationConnector(Store store) {
		this.store = store;
	}

	public void connect(Frame frame, JavaScriptConnector connector, JavascriptConsoleBridge console) {
		this.console = console;
		javascriptConnectors.put(frame, connector);

		// Drain startup queue once connector is available
		replayStartupActionQueue();
		logger.info("ApplicationConnector connected");
	}

	public boolean isConnected() {
		return !javascriptConnectors.isEmpty();
	}

	public void clearStartupActionQueueForTest() {
		try {
			SwingUtilities.invokeAndWait(startupActionQueue::clear);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted clearing startupActionQueue", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Failed clearing startupActionQueue", e);
		}
	}

	public void clearJavascriptConnectorsForTest() {
		javascriptConnectors.clear();
	}

	/**
	 * Delivers queued actions in their original order from a copy of the queue; an action that still
	 * finds no frame is queued again by its deliver call.
	 */
	private void replayStartupActionQueue() {
		SwingUtilities.invokeLater(() -> {
			var pending = new ArrayList<>(startupActionQueue);
			startupActionQueue.clear();
			for (var queued : pending) {
				deliver(queued);
			}
		});
	}

	public void dispatch(SharedAction action) {
		try {
			// invokeLater keeps outgoing actions in call order on the event thread; if it throws
			// IllegalStateException, the action is queued for replay instead.
			SwingUtilities.invokeLater(() -> deliver(action));
		} catch (IllegalStateException e) {
			startupActionQueue.add(action);
		}
	}

	private void deliver(SharedAction action) {
		// No frame is connected yet, so the action waits for connect to replay it.
		if (javascriptConnectors.isEmpty()) {
			startupActionQueue.add(action);
			return;
		}
		List<Frame> failedFrames = new ArrayList<>();
		javascriptConnectors.forEach((frame, connector) -> {

			// This runs once per frame, so each frame gets the same JSON. An unregistered class
			// falls back to its simple name, so for example type becomes
			// "ApplicationConnectedAction".
			var actionType = WorkflowActionRegistry.getType(action.getClass());
			if (actionType == null) {
				logger.warn("Action not in registry, fallback to class name: {}", action.getClass().getSimpleName());
				action.type = action.getClass().getSimpleName();
			} else {
				action.type = actionType;
			}
			var data = mapper.writeValueAsString(action);
			logger.debug("Dispatch up: {}", action.type);
			logger.trace("Dispatch up: {}", data);
			try {
				connector.call("dispatch", data);
			} catch (Exception e) {
				logger.error("Failed dispatching action to UI: {}", action.type, e);
				failedFrames.add(frame);
			}
		});
		// Failed frames are removed only after forEach ends, so the iteration never sees its own
		// removals.
		failedFrames.forEach(this::invalidateConnector);
	}

	void invalidateConnector(Frame frame) {
		javascriptConnectors.remove(frame);
	}

	// Bridge Up:
	@Override
	@JsAccessible
	public Object invoke(Object... data) {
		var eventData = data[0].toString();
		String eventKey = null;
		try {
			eventKey = mapper.readTree(eventData).get("type").asText();
		} catch (JacksonException e) {
			logger.error("Invalid Action Data");
			return null;
		}
		// Unknown types are ignored with a debug log instead of failing the page call.
		if (!eventMap.containsKey(eventKey)) {
			logger.debug("eventKey unknown: {}", eventKey);
			return null;
		}
		Class<? extends Action> eventClass = eventMap.get(eventKey);
		Action action;
		try {
			action = mapper.readValue(eventData, eventClass);
			// Marking the action as incoming stops BridgeEffects from echoing it back to the page.
			action.incoming = true;
		} catch (JacksonException e) {
			logger.error("Invalid Action Data for {}", eventKey);
			logger.debug(e.getMessage(), e);
			return null;
		}
		logger.debug("Dispatch JS Action: {}", eventKey);
		store.dispatch(action);
		return null;
	}

}
