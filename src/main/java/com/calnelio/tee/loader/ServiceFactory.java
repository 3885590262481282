/*
 * Creates the agent service for a TEE type by loading one of two class names reflectively and
 * constructing it with a Context. It then records that context in AndroidContextResolver and calls
 * initialize. The factory and the last created service are kept in unsynchronized static and
 * instance fields.
 */
package com.calnelio.tee.loader;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.Utils;

import java.lang.reflect.InvocationTargetException;

public class ServiceFactory {

    public static ServiceFactory instance;

    public ISpPaService service;

    public static ServiceFactory getInstance() {
        if (instance == null)
            instance = new ServiceFactory();
        return instance;
    }

    /**
     * For TEE_AUTOMATIC or UNKNOWN neither branch runs, so the previous service, or null on first
     * use, is returned; a previous service gets initialize called again.
     */
    public ISpPaService createService(Context context, Utils.TEE_TYPE type) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        try {
            if (type == Utils.TEE_TYPE.TRUSTONIC_TEE) {
                service = (ISpPaService) Class.forName("com.calnelio.trustonictee.agentlibrary.proxy.SppaTsmService").getConstructor(Context.class).newInstance(context);
                // The resolver is set only after the constructor returns, so the new service's
                // constructor sees the earlier resolver context.
                AndroidContextResolver.setContext(context);
            } else if (type == Utils.TEE_TYPE.WELROTEC_SOFTTEE) {
                service = (ISpPaService) Class.forName("com.calnelio.softtee.agentlibrary.proxy.SppaTsmService").getConstructor(Context.class).newInstance(context);
                AndroidContextResolver.setContext(context);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw e;
        }

        if (service != null)
            service.initialize();

        return service;
    }
}
