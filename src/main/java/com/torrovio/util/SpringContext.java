package com.torrovio.util;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Component:
 * Indicates that this class is managed by Spring and automatically registered as a bean.
 * Provides a global static access to the current ApplicationContext.
 */

@Component
public class SpringContext implements ApplicationContextAware {

    /**
     * Both statics are shared by every caller. The context is null until Spring calls
     * setApplicationContext or setContext is called.
     */
    private static ConfigurableApplicationContext context;
    private static Stage currStage;

    /**
     * This overload takes a ConfigurableApplicationContext, so it does not implement
     * ApplicationContextAware. Spring uses the overridden method further below.
     */
    public void setApplicationContext(ConfigurableApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Return the entire context.
     * @return Spring Application Context
     */
    public static ApplicationContext getContext() {
        return context;
    }

    /**
     * Sets the application context.
     */
    public static void setContext(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Sets the current stage; closing it exits JavaFX, closes the context and ends the JVM.
     */
    public static void setCurrStage(Stage stage){
        currStage = stage;
        // The handler replaces any close handler set earlier on this stage. The context is closed
        // before System.exit, so beans are shut down first; System.exit never returns.
        currStage.setOnCloseRequest(event -> {
            Platform.exit();
            if(context!=null)context.close();
            System.exit(0);
        });
    }

    public static Stage getCurrStage(){
        return currStage;
    }

    /**
     * Gets the bean instance based on the passed attributed Class from the Spring context
     * @param <T> a generics type
     * @param beanClass class of the spring bean needed
     * @return the current bean
     */
    public static <T> T getBean(Class<T> beanClass) {
        // Calls made before the context is set fail fast here instead of throwing a
        // NullPointerException.
        if (context == null) {
            throw new IllegalStateException("Spring context is not initialized yet");
        }

        return context.getBean(beanClass);
    }


    /**
     * Controller factory for creating JavaFX controllers with Spring dependency injection
     */
    public static  Callback<Class<?>, Object> getControllerFactory(){
        // Every FXML controller must be a Spring bean. Bean lookup failures are wrapped with the
        // controller's class name.
        return param -> {
            try{
                return getBean(param);
            }catch(Exception e){
                throw new RuntimeException("Failed to create controller: "+param.getName(),e);
            }
        };
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast throws ClassCastException if Spring supplies a non-configurable context.
        context = (ConfigurableApplicationContext) applicationContext;
    }

}
