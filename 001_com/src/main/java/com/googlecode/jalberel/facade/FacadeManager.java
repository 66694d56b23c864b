/*
 * Builds one instance of each listed facade at construction and indexes their Rpc-marked public
 * methods by plain name, recording which instance owns each method. invoke looks up a name, checks
 * the parameter count, converts each JSON element to the declared type, calls the method by
 * reflection and turns Bundle results into JSONObjects. AndroidProxy calls invoke from every
 * connection thread, and the maps are only read after the constructor has filled them. shutdown
 * forwards to every facade that was created.
 */
package com.googlecode.jalberel.facade;

import android.app.Service;
import android.os.Build;
import android.os.Bundle;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates every facade of this package for a service and calls their {@link Rpc} methods by
 * name, with positional JSON parameters converted to the declared types.
 */
public class FacadeManager {

    private static final Logger Log = LoggerFactory.getLogger(FacadeManager.class);

    /**
     * The order matters: a later facade's method replaces an earlier facade's method of the same
     * name.
     */
    private static final Class<?>[] FACADES = {
            BillingLogFacade.class, DateTimeFacade.class, DiskFacade.class, GenerateConfigFilesFacade.class,
            JsFacade.class, LogcatFacade.class, LoggerFacade.class, MemoryFacade.class, RebootFacade.class,
            RestartRunICFacade.class, RetrieveLogcatFacade.class, ScreenStateFacade.class, ServicesFacade.class,
            ShutdownFacade.class, UpdateApkFacade.class, UpdateIadeaFirmwareFacade.class, UpdateWsFirmwareFacade.class};

    private final Service mService;
    private final List<RpcReceiver> mReceivers = new ArrayList<RpcReceiver>();
    private final Map<String, Method> mMethods = new HashMap<String, Method>();
    private final Map<Method, RpcReceiver> mOwners = new HashMap<Method, RpcReceiver>();

    public FacadeManager(Service service) {
        mService = service;
        for (Class<?> type : FACADES) {
            RpcMinSdk minSdk = type.getAnnotation(RpcMinSdk.class);
            // A facade whose minimum level is above the device's level is never created, so calls
            // to its methods get an Unknown RPC error.
            if (minSdk != null && minSdk.value() > Build.VERSION.SDK_INT) {
                continue;
            }
            try {
                // Each facade needs a public constructor that takes the FacadeManager. A facade
                // that lacks one, or whose constructor throws, is logged and skipped while the
                // rest still load.
                RpcReceiver receiver = (RpcReceiver) type.getConstructor(FacadeManager.class).newInstance(this);
                mReceivers.add(receiver);
                // getMethods also lists inherited public methods. Overloads share a name, so only
                // one of them stays reachable.
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(Rpc.class)) {
                        mMethods.put(method.getName(), method);
                        mOwners.put(method, receiver);
                    }
                }
            } catch (Exception e) {
                Log.error("Failed to create facade " + type.getSimpleName(), e);
            }
        }
    }

    public Service getService() {
        return mService;
    }

    /**
     * Calls the named method; the result comes back as a JSON value (a Bundle as an object).
     * Throws IllegalArgumentException for an unknown method or a wrong parameter count.
     */
    public Object invoke(String name, JSONArray params) throws Throwable {
        Method method = mMethods.get(name);
        if (method == null) {
            throw new IllegalArgumentException("Unknown RPC: " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        // A missing params array counts as none. For example, getFreeMem with ["/a","/b"] has a
        // count of 2 against 1 declared type and fails with "getFreeMem takes 1 parameters, got
        // 2".
        int count = params == null ? 0 : params.length();
        if (count != types.length) {
            throw new IllegalArgumentException(name + " takes " + types.length + " parameters, got " + count);
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = convert(params, i, types[i]);
        }
        try {
            return toJson(method.invoke(mOwners.get(method), args));
        } catch (InvocationTargetException e) {
            // Unwrapping passes the facade's own exception to AndroidProxy, so its message, not a
            // reflection wrapper, becomes the reply's error.
            throw e.getCause();
        }
    }

    private static Object convert(JSONArray params, int i, Class<?> type) throws JSONException {
        // JSON null becomes Java null, and for a primitive parameter Method.invoke then throws
        // IllegalArgumentException.
        if (params.isNull(i)) {
            return null;
        } else if (type == String.class) {
            // The org.json getters coerce where they can, so 12345 arrives as "12345" for a String
            // and "7" arrives as 7 for an int.
            return params.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return params.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return params.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return params.getBoolean(i);
        } else if (type == double.class || type == Double.class) {
            return params.getDouble(i);
        }
        // Other types get the raw JSON value, such as a JSONObject or a JSONArray, which must
        // match the declared type for the call to succeed.
        return params.get(i);
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            // A void or null result becomes an explicit null in the reply.
            return JSONObject.NULL;
        }
        // Nested Bundles are converted recursively; any other value, such as a String or a number,
        // goes back unchanged.
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject object = new JSONObject();
            for (String key : bundle.keySet()) {
                object.put(key, toJson(bundle.get(key)));
            }
            return object;
        }
        return value;
    }

    public void shutdown() {
        for (RpcReceiver receiver : mReceivers) {
            // Each facade is shut down in its own try, so one failure doesn't stop the rest.
            try {
                receiver.shutdown();
            } catch (Exception e) {
                Log.warn("Failed to shut down " + receiver.getClass().getSimpleName(), e);
            }
        }
    }
}
