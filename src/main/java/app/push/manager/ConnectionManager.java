/*
 * Keeps one process-wide PushConfig, read on first demand from the XML asset res/Manifest.xml,
 * whose root element's direct children name the settings by tag. Loading also seeds the stored
 * receiver server URL and stores, for each local broadcast action, the receiver class names that
 * ReceiverLookup finds. getConfig and loadConfig synchronize on the single instance, so concurrent
 * first calls to getConfig load once.
 */
package app.push.manager;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.push.common.PushConfig;
import app.push.common.DebugLog;
import app.push.util.PushUtils;
import push.ReceiverLookup;

/**
 * Loads the push configuration once from the app's asset res/Manifest.xml, and registers the
 * app's receivers of the library's local broadcasts (found in the manifest by ReceiverLookup).
 */
public class ConnectionManager {

    public static final int MODE_SERVICE_AND_USER = 0;
    public static final int MODE_PUSH = 1;
    /** Which registration a refreshed token triggers. */
    public static int currentMode = MODE_SERVICE_AND_USER;

    /** The library's local broadcasts whose receivers the app declares. */
    private static final String[] LOCAL_ACTIONS = {".UPNS_MESSAGE_ARRIVED", ".ACTION_COMPLETED"};

    private static final ConnectionManager instance = new ConnectionManager();

    private PushConfig config;

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Because loadConfig assigns config even after a failed parse, a failure is not retried: later
     * calls get the defaults.
     */
    public synchronized PushConfig getConfig(Context context) {
        if (config == null) {
            loadConfig(context);
        }
        return config;
    }

    public void initialize(Context context) {
        getConfig(context);
    }

    /**
     * Each call builds a new PushConfig and replaces the held one, so calling it directly reloads
     * the asset.
     */
    public synchronized void loadConfig(Context context) {
        PushConfig loaded = new PushConfig();
        try (InputStream in = context.getAssets().open("res/Manifest.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // Only direct children of the root are read; text and comment nodes fail the Element
            // check, and each value is the element's trimmed text, so <mode> MULTI </mode> gives
            // MULTI.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    apply(loaded, ((Element) n).getTagName(), n.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            // A missing asset or malformed XML lands here before any element is applied, leaving
            // every field at its default.
            DebugLog.error(e);
        }
        config = loaded;
        // Written only when nothing is stored, so a receiver URL stored earlier outranks the asset
        // on every later load.
        if (PushUtils.getStoredString("RECEIVER_SERVER_URL", context) == null) {
            PushUtils.putStringStorage("RECEIVER_SERVER_URL", loaded.getServerUrl(), context);
        }
        ReceiverLookup lookup = new ReceiverLookup(context);
        for (String action : LOCAL_ACTIONS) {
            PushUtils.putLocalPaths(action, new ArrayList(lookup.getReceiverClassNames(new String[]{action})));
        }
    }

    /**
     * Unknown tags are ignored, and a repeated tag lets its last occurrence win.
     */
    private static void apply(PushConfig config, String name, String value) {
        switch (name) {
            case "project-id": config.setProjectId(value); break;
            case "mode": config.setMode(value); break;
            case "push-type": config.setPushType(value); break;
            case "receiver-url": config.setReceiverUrl(value); break;
            case "version": config.setVersion(value); break;
            case "device-type": config.setDeviceType(value); break;
            case "user-type": config.setUserType(value); break;
            case "sender-id": config.setSenderId(value); break;
            case "api-key": config.setApiKey(value); break;
            case "restart-interval": config.setRestartInterval(value); break;
            case "receive-confirm-type": config.setReceiveConfirmType(value); break;
            case "permission-required": config.setPermissionRequired(Boolean.parseBoolean(value)); break;
            case "debug-mode": config.setDebugMode(Boolean.parseBoolean(value)); break;
            default: break;
        }
    }
}
