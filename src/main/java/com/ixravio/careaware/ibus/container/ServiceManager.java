package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.container.internal.ServiceMonitorDelegate;
import com.ixravio.careaware.ibus.container.internal.TransactionManager;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.BindingQualifier;
import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.HyperTracer;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.StatusFeedback;
import com.ixravio.careaware.ibus.service.annotation.AutoSwapConfiguration;
import com.ixravio.careaware.ibus.service.annotation.CanSwapConfiguration;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.careaware.ibus.service.annotation.attributes.Reloadable;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceInstanceID;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

/**
 * Manages an IBusService instance.  Including its lifecycle, storing of its paths, and service state.
 */
@DefaultBinding(ServiceManager.class)
public class ServiceManager implements StatusFeedback
{
	private final static I18N I18N=I18NFactory.createI18N(ServiceManager.class);
	
	private final ObjectLoader loader;
	private final String serviceType;
	private final String instanceID;

	@InjectValue(value = "hyperTracingSupport", required = false)
	private String hyperTracingSupport;
	@InjectValue(required = false)
	private IBusContainer container;
	@InjectValue
	private TransactionManager transactionManager;
	@InjectValue
	private ServiceMonitorDelegate monitor;
	
	private final LifecycleHook.BasicLifecycleHook serviceHook=new LifecycleHook.BasicLifecycleHook()
	{
		@Override
		protected boolean accept(ObjectLoader loader,Object object)
		{
			if(loader.hasMethodWith(object.getClass(),AutoSwapConfiguration.class))
				autoSwap=true;
			// Besides objects the base hook accepts, this also tracks any object with @Start or
			// @Stop methods. As a side effect, it turns autoSwap on when any created object has an
			// @AutoSwapConfiguration method.
			return super.accept(loader,object)||loader.hasMethodWith(object.getClass(),Start.class,Stop.class);
		}	
	};
	private ObjectLoader serviceLoader;
	private IBusService service;
	
	private boolean reloadable;
	private boolean autoSwap;
	private volatile LifecycleState state=LifecycleState.NOT_CREATED;
	private volatile StatusMessage status=new StatusMessage.Builder().message(I18N.translate("status.notCreated","Not Created")).build();
	Map<String,ConfigurationPath> activePaths=new LinkedHashMap<>();

	private ServiceManager(ObjectLoader loader,@ServiceType String serviceType) throws Exception
	{
		this.loader=loader;
		this.serviceType=serviceType;
		// Reuses an ID bound by the parent loader. Otherwise it generates one shaped
		// "<serviceType>.<unique>" and binds it back, so later lookups see the same ID.
		String id=loader.lookupByAnnotation(ServiceInstanceID.class);
		if(IBusUtils.isEmpty(id))
			loader.bindToAnnotation(ServiceInstanceID.class,id=serviceType+"."+IBusUtils.uniqueString());
		this.instanceID=id;
		// Lets service objects report status back through this manager.
		loader.bind(StatusFeedback.class,this);
	}

	@PreDestroy
	private void release() throws Exception
	{
		try
		{
			destroy();
		}
		finally
		{
			// Runs even when destroy throws, so the instance scope and created objects are
			// released whenever a loader was ever created.
			if(serviceLoader!=null)
				destroyInternal();
		}
	}

	/** @return the instance ID of the service this instance manages */
	public String getInstanceID()
	{
		return instanceID;
	}
	/** @return the service associated with this manager, null if the service is not instantiated / created */
	public IBusService getService()
	{
		return service;
	}
	/** @return an updated object representing the state of this managed service */
	public ServiceInstanceState getState()
	{
		return new ServiceInstanceState.Builder().instanceID(getInstanceID()).name(serviceType).state(state).status(status)
												.paths(getActivePaths().values()).build();
	}
	/** @return the container this managed service is in */
	public IBusContainer getContainer()
	{
		return container;
	}
	/** @return a map of active paths configured for this service instance */
	public Map<String,ConfigurationPath> getActivePaths()
	{
		// Returns the live map, so callers' changes affect this manager.
		return activePaths;
	}
	/**
	 * Adds the given active paths to this service.
	 * @param activePaths - map of key to path
	 */
	public void setActivePaths(Map<String,ConfigurationPath> activePaths)
	{
		// Merges into the existing map rather than replacing it; a duplicate key takes the new
		// path.
		this.activePaths.putAll(activePaths);
	}
	/**
	 * Adds or updates the specified path in this service
	 * @param update - the path to change
	 */
	public void updateActivePaths(ConfigurationPath update)
	{
		if(update!=null)
			activePaths.put(update.getKey(),update);
	}
	/** @return true if this service can automatically swap configuration at runtime */
	public boolean isAutoSwap()
	{
		return autoSwap;
	}
	/** @return true if this service can changes it configuration at runtime */
	public boolean isReloadable()
	{
		return reloadable;
	}
	/**
	 * @return a list of all custom actions this service supports, or an empty list if this service doesn't support custom actions.
	 * 		Note this method may return an action that can't be currently invoked, for example due to the state that the service is currently
	 * 		in (not started etc). Use {@link ServiceAction#isDisabled()} to figure out if the custom action is currently disable and cannot
	 * 		be invoked
	 */
	public List<ServiceAction> getActions()
	{
		List<ServiceAction> custom=(service!=null) ? service.getActions() : null;
		// Never returns null; no service or no actions gives an empty list.
		return (custom!=null) ? custom : new ArrayList<ServiceAction>();
	}
	/**
	 * Invoke a custom action supported by this service. Before the action is invoked, its state will be validated by comparing it to the state of the service at
	 * 		the time this method is invoked.  This way stateful actions can be checked to earlier to ensure that a race/sync condition hasn't occurred.
	 * @param action - the action to invoke
	 * @throws UnsupportedOperationException if the custom action is not supported for the service
	 * @throws Exception any other exception reported during invocation
	 */
	public void invokeAction(ServiceAction action) throws Exception
	{
		for(ServiceAction otherAction : getActions())
			if(action.getAction().equals(otherAction.getAction()))
			{
				// The disabled flag is read from the service's current action; only the action name
				// is matched against the service's list.
				if(otherAction.isDisabled())
					throw new UnsupportedOperationException(I18N.translate("error.actionDisabled","The action {0} is currently disabled for {1}. The current state is {2}.  Supported actions are {3}.",
																			action.getAction(),getInstanceID(),state,getActions()));
				I18N.log("log.invokeAction","Invoking action {0} on {1}",action,getInstanceID());
				service.invokeAction(action);
				return;
			}
		throw new UnsupportedOperationException(I18N.translate("error.invalidAction","Unsupported action {0} for {1}. The current state is {2}.  Supported actions are {3}.",
																action.getAction(),getInstanceID(),state,getActions()));
	}
	@Override
	public void setStatus(StatusMessage status)
	{
		setStatus(status,true);
	}
	@Override
	public void setStatus(StatusMessage status,boolean log)
	{
		if(status==null)
			throw new IllegalArgumentException(I18N.translate("status.null","Status cannot be null"));
		// Fields are volatile so getState can be read from other threads while a transition is
		// running.
		this.status=status;
		if(log)
			I18N.log("log.setStatus","Status \"{0}\" for {1}",status.getMessage(),getInstanceID());
		// Every status change republishes container state when a container is injected.
		if(container!=null)
			container.publishState();
	}
	public void create() throws Exception
	{
		this.moveToState(LifecycleState.STOPPED,true);
	}
	public void start() throws Exception
	{
		this.moveToState(LifecycleState.STARTED,true);
	}
	public void stop() throws Exception
	{
		this.moveToState(LifecycleState.STOPPED,false);
	}
	public void destroy() throws Exception
	{
		this.moveToState(LifecycleState.NOT_CREATED,false);
	}
	public boolean autoSwap() throws Exception
	{
		// Only works when started and some created object declared @AutoSwapConfiguration;
		// otherwise the caller must restart the service.
		if(isAutoSwap()&&(state==LifecycleState.STARTED))
		{
			I18N.trace("Auto swap configuration supported. Attempting to auto swap configuration.");
			invokeAll(AutoSwapConfiguration.class,false);
			// Re-registers the monitor with the loader's current ContextData after the swap.
			monitor.register(serviceLoader.get(ContextData.class));
			I18N.log("log.autoSwapSuccess","Successfully auto swapped configuration.");
			return true;
		}
		I18N.trace("Service hasn't implemented auto swapping or is not started.  Service must be restarted to take updated configuration.");
		return false;
	}
	//
	// Internal
	//
	private void moveToState(LifecycleState newState,boolean forward) throws Exception
	{
		LifecycleState next=state;
		// Steps one state at a time so each intermediate transition runs. The loops rely on the
		// declaration order NOT_CREATED < STOPPED < STARTED for compareTo. For example, start()
		// from NOT_CREATED creates and then starts; stop() from NOT_CREATED and create() from
		// STARTED do nothing, because each call moves in one direction only. When forward is
		// false, the first loop short-circuits and leaves next unchanged.
		while(forward&&(next.compareTo(newState)<0)&&((next=forward(next))!=null))
			moveForward(next);
		while(!forward&&(next.compareTo(newState)>0)&&((next=backward(next))!=null))
			moveBackward(next);
	}
	private void moveForward(LifecycleState newState) throws Exception
	{
		// Every transition runs inside a data transaction. Only forward moves are bracketed by
		// monitor.accept and end.
		DataTransaction.begin(loader,false);
		try
		{
			monitor.accept();
			if(newState==LifecycleState.STOPPED)
			{
				setStatus(new StatusMessage.Builder().message(I18N.translate("status.creating","Creating..")).build());
				try
				{
					createInternal();
					state=newState;
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.created","Created")).build());
				}
				catch(Exception e)
				{
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.failedCreate","Failed to create service: {0}",e.getMessage())).build());
					throw e;
				}
			}
			else if(newState==LifecycleState.STARTED)
			{
				setStatus(new StatusMessage.Builder().message(I18N.translate("status.starting","Starting..")).build());
				try
				{
					startInternal();
					state=newState;
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.started","Started")).build());
				}
				catch(Exception e)
				{
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.failedStart","Failed to start: {0}",e.getMessage())).build());
					throw e;
				}
			}
		}
		finally
		{
			monitor.end();
			DataTransaction.end();
		}
	}
	private void moveBackward(LifecycleState newState) throws Exception
	{
		DataTransaction.begin(loader,false);
		try
		{
			if(newState==LifecycleState.STOPPED)
			{
				setStatus(new StatusMessage.Builder().message(I18N.translate("status.stopping","Stopping..")).build());
				try
				{
					stopInternal();
					state=newState;
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.stopped","Stopped")).build());
				}
				catch(Exception e)
				{
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.failedStop","Failed to stop properly: {0}",e.getMessage())).build());
					throw e;
				}
			}
			else if(newState==LifecycleState.NOT_CREATED)
			{
				setStatus(new StatusMessage.Builder().message(I18N.translate("status.destroying","Destroying..")).build());
				try
				{
					destroyInternal();
					state=newState;
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.destroyed","Destroyed")).build());
				}
				catch(Exception e)
				{
					setStatus(new StatusMessage.Builder().message(I18N.translate("status.failedShutdown","Failed to shut down properly: {0}",e.getMessage())).build());
					throw e;
				}
			}
		}
		finally
		{
			DataTransaction.end();
		}
	}
	private void createInternal() throws Exception
	{
		serviceLoader=loader.newLoader().register(serviceHook);
		// Reset before the service is built, so the hook recomputes the flag from this creation's
		// objects only.
		autoSwap=false;
		HyperTracer.enable(serviceLoader,hyperTracingSupport);
		try
		{
			// The shared "serviceInstanceID" scope is released by destroyInternal through
			// releaseScope.
			service=serviceLoader.get(IBusService.class,new BindingQualifier().sharedInstance("serviceInstanceID"));
		}
		catch(Exception e)
		{
			// Releases objects built before the failure; state stays NOT_CREATED because
			// moveForward never assigns it.
			destroyInternal();
			throw e;
		}
		finally
		{
			// Tracing covers only construction of the service graph.
			HyperTracer.disable(serviceLoader);
		}
		reloadable=(serviceLoader.discoverAnnotation(service.getClass(),Reloadable.class)!=null);
		serviceLoader.bind(IBusService.class,service);
	}
	private void startInternal() throws Exception
	{
		boolean success=false;
		try
		{
			invokeAll(Start.class,true);
			ContextData config=serviceLoader.get(ContextData.class);
			transactionManager.register(service,config);
			monitor.register(config);
			success=true;
		}
		finally
		{
			// A failure partway through start undoes whatever registration already happened. A
			// cleanup failure is only logged, so the original start exception is the one that
			// propagates.
			if(!success)
			{
				try
				{
					stopInternal();
				}
				catch(Exception e)
				{
					I18N.error("error.cleanupStart","An error occurred cleaning up after failed start",e);
				}
			}
		}
	}
	private void stopInternal() throws Exception
	{
		monitor.deregister();
		transactionManager.deregister();
		invokeAll(Stop.class,false);
	}
	private void destroyInternal()
	{
		serviceLoader.releaseScope("serviceInstanceID",instanceID);
		if(!serviceHook.getObjects().isEmpty())
		{
			List<String> identities=new ArrayList<>(serviceHook.getObjects().size());
			for(Object object : serviceHook.getObjects())
				identities.add((object==null)?null:object.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(object))+"="+CustomLoader.Advanced.getScopeName(object));
			I18N.log("log.releaseObjects","Releasing {0} created objects. Objects={1}",identities.size(),identities);
			serviceLoader.release(serviceHook.getObjects());
		}
		monitor.clear();
		service=null;
	}
	private void invokeAll(Class<? extends Annotation> annotation,boolean reverse) throws Exception
	{
		try
		{
			// Iterates a copy so the loop does not run over the hook's own list. @Start runs in
			// reverse of creation order and @Stop in creation order.
			List<Object> objects=new ArrayList<>(serviceHook.getObjects());
			if(reverse)
				Collections.reverse(objects);
			for(Object object : objects)
				serviceLoader.invokeMethodsWith(object,annotation);
		}
		catch(InvocationTargetException e)
		{
			// Rethrows the method's own Exception instead of the reflective wrapper. A target that
			// is an Error stays wrapped.
			throw (e.getTargetException()!=null&&e.getTargetException() instanceof Exception)?(Exception)e.getTargetException():e;
		}
	}
	
	/** @return true if every {@link CanSwapConfiguration} method of the service objects accepts the given configuration */
	public boolean canSwapConfiguration(ContextData config) throws Exception
	{
		try
		{
			// A child loader binds the candidate configuration without touching the service
			// loader's own ContextData. Requires a created service, since serviceLoader is null
			// before the first create.
			ObjectLoader childLoader=serviceLoader.newLoader();
			childLoader.bind(ContextData.class, config);
			List<Object> objects=new ArrayList<>(serviceHook.getObjects());
			for(Object object : objects)
			{
				List<Method> methods=childLoader.discoverMethodsWith(object.getClass(),CanSwapConfiguration.class);
				for(Method method : methods)
				{
					Boolean canSwap=childLoader.invokeMethod(object,method);
					// A null result counts as a veto; the first veto returns false, and no
					// @CanSwapConfiguration methods at all means true.
					if(canSwap==null||canSwap==false)
						return false;
				}
			}

			return true;
		}
		catch(InvocationTargetException e)
		{
			throw (e.getTargetException()!=null&&e.getTargetException() instanceof Exception)?(Exception)e.getTargetException():e;
		}
	}

	private static LifecycleState forward(LifecycleState state)
	{
		if(state==LifecycleState.NOT_CREATED)
			return LifecycleState.STOPPED;
		if(state==LifecycleState.STOPPED)
			return LifecycleState.STARTED;
		// Null at the end of the chain stops the moveToState loop.
		return null;
	}
	private static LifecycleState backward(LifecycleState state)
	{
		if(state==LifecycleState.STOPPED)
			return LifecycleState.NOT_CREATED;
		if(state==LifecycleState.STARTED)
			return LifecycleState.STOPPED;
		return null;
	}
}
