/*
 * Registers one bean definition for each interface marked with SpringRestIntegration that is found
 * under the packages configured on EnableRest, and each definition gets a supplier that builds an
 * HTTP proxy for that interface. Registration reads the class loader, factory, environment,
 * resource loader and value resolver that the aware setters store, so those setters must run
 * first. The global client settings are parsed once at registration and merged with each
 * interface's own settings when its proxy is created. Proxy creation is deferred to bean
 * instantiation, where createProxyBean gathers interceptors, builds the proxy and applies the
 * merged settings.
 */
package com.lormenix.http.integration.spring;

import com.lormenix.http.annotation.Rest;
import com.lormenix.http.proxy.HttpClientConfig;
import com.lormenix.http.proxy.Interceptor;
import com.lormenix.http.proxy.ProxyBuilder;

import java.beans.Introspector;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.EmbeddedValueResolver;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.StringValueResolver;

/**
 * create proxy bean for rest interface class marked with {@link SpringRestIntegration}, built on spring's bean
 * injection feature.
 * if there are no bean to match the interceptor class config on {@link SpringRestIntegration}, a default instance
 * will be created, which is not managed by spring. to control such an interceptor, register it as a bean, a
 * shortcut is to use {@link SpringRestInterceptor} to mark it.
 */
public class RestBeanRegister implements ImportBeanDefinitionRegistrar,
        BeanClassLoaderAware, BeanFactoryAware, EnvironmentAware, ResourceLoaderAware {
    private static final Logger log = LoggerFactory.getLogger(RestBeanRegister.class);
    /**
     * Property that switches registration off when false; a missing property counts as true.
     */
    public static final String REST_ENABLED_NAME = "rest.enabled";
    private ClassLoader classLoader;
    private BeanFactory beanFactory;
    private Environment environment;
    private ResourceLoader resourceLoader;
    /**
     * Built in setBeanFactory; it resolves environment placeholders first and then the factory's
     * embedded values, and it is used for hosts and all client settings.
     */
    private StringValueResolver valueResolver;

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata,
                                        BeanDefinitionRegistry registry) {
        // Fails fast when the importing class carries no EnableRest attributes, because every
        // later step reads this map.
        Map<String, Object> attributes = Optional.ofNullable(importingClassMetadata.
                getAnnotationAttributes(EnableRest.class.getName()))
                .orElseThrow(() -> new IllegalStateException("未发现@EnableRest标记的类"));
        boolean enable = environment.getProperty(REST_ENABLED_NAME, boolean.class, true);
        if (!enable) {
            log.debug("未启用@Rest自动注册");
            return;
        }

        // A set is used so repeated packages are scanned once; basePackageClasses contribute their
        // package names, e.g. com.x.api.Marker adds com.x.api.
        Set<String> basePackages = Arrays.stream((String[])attributes.get("basePackages"))
                .collect(Collectors.toSet());
        for (Class<?> basePackageClass : (Class<?>[])attributes.get("basePackageClasses")) {
            basePackages.add(basePackageClass.getPackage().getName());
        }
        // The fallback applies only when neither basePackages nor basePackageClasses gives a
        // package.
        if (basePackages.isEmpty()) {
            basePackages.add(lookupBasePackage());
        }

        Set<String> excludePackages = Arrays.stream((String[])attributes.get("excludePackages"))
                .collect(Collectors.toSet());

        // These global interceptors are instantiated once here and the same instances are shared
        // by every proxy; Spring does not manage them.
        List<Interceptor> interceptors = new ArrayList<>();
        for (Class<? extends Interceptor> interceptorClass: (Class<? extends Interceptor>[])attributes
                .get("interceptorClasses")) {
            interceptors.add(BeanUtils.instantiateClass(interceptorClass));
        }

        Set<String> excludeClassNames = Arrays.stream((Class<?>[])attributes.get("excludeClasses"))
                .map(Class::getName)
                .collect(Collectors.toSet());

        ClassPathScanningCandidateComponentProvider classScanner = createClassScanner();
        classScanner.setResourceLoader(resourceLoader);
        classScanner.addIncludeFilter(new AnnotationTypeFilter(SpringRestIntegration.class));
        // A prefix test on the fully qualified name, so excluding com.a matches com.a.Api and also
        // com.ab.Api.
        classScanner.addExcludeFilter((metadataReader, metadataReaderFactory) -> {
            for (String excludePackage : excludePackages) {
                if (metadataReader.getClassMetadata().getClassName().startsWith(excludePackage)) {
                    return true;
                }
            }
            return false;
        });
        // Unlike the package filter, this needs an exact fully qualified class name.
        classScanner.addExcludeFilter((metadataReader, metadataReaderFactory) ->
                excludeClassNames.contains(metadataReader.getClassMetadata().getClassName()));
        // Collects the candidates found under every base package before any definition is
        // registered.
        Set<BeanDefinition> beanDefinitions = new HashSet<>();
        for (String basePackage : basePackages) {
            beanDefinitions.addAll(classScanner.findCandidateComponents(basePackage));
        }

        // Parsed once for all interfaces; each setting has a plain and a String form, and the
        // message passed covers the case where both are set.
        ClientConfigHolder globalClientConfigHolder = ClientConfigHolder.from(attributes, valueResolver);
        for (BeanDefinition beanDefinition : beanDefinitions) {
            Class<?> clazz;
            // A candidate whose class cannot be loaded is skipped and logged only at debug level,
            // so it is easy to miss.
            try {
                clazz = ClassUtils.getClass(classLoader, ((AnnotatedBeanDefinition)beanDefinition)
                        .getMetadata().getClassName());
            } catch (ClassNotFoundException e) {
                log.debug("load class error.", e);
                continue;
            }

            GenericBeanDefinition genericBeanDefinition;
            if (beanDefinition instanceof GenericBeanDefinition) {
                genericBeanDefinition = (GenericBeanDefinition)beanDefinition;
            } else {
                genericBeanDefinition = new GenericBeanDefinition(beanDefinition);
            }
            // The definition carries the interface type, while the instance supplier set below
            // produces the object, so Spring never tries to construct the interface itself.
            genericBeanDefinition.setBeanClass(clazz);
            String[] interceptorsRef = (String[])attributes.get("interceptorsRef");
            // dependsOn makes Spring create the global interceptor beans before this proxy, and a
            // name with no matching bean fails startup.
            if (interceptorsRef.length > 0) {
                genericBeanDefinition.setDependsOn(interceptorsRef);
            }
            // The supplier runs when the bean is created, not here, so the bean factory lookups
            // inside it happen after every definition has been registered.
            genericBeanDefinition.setInstanceSupplier(() -> createProxyBean(globalClientConfigHolder,
                    clazz, interceptors, interceptorsRef));

            SpringRestIntegration annotation = clazz.getAnnotation(SpringRestIntegration.class);
            // Without an explicit name, an interface OrderApi becomes orderApi; decapitalize
            // leaves a name that starts with two capitals, such as URLApi, unchanged.
            String beanName = StringUtils.isNotBlank(annotation.name()) ?
                    annotation.name() : Introspector.decapitalize(clazz.getSimpleName());
            registry.registerBeanDefinition(beanName, genericBeanDefinition);
        }
    }

    /**
     * Uses the package of the class declaring the {@code main} method found on the current call stack.
     */
    private String lookupBasePackage() {
        // A fresh exception captures the current call stack; its cause is null, so the outer loop
        // covers that one trace, and the first frame of a method named main decides the package,
        // e.g. com.x.App.main gives com.x.
        for (Throwable e = new RuntimeException(); e != null; e = e.getCause()) {
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                if (stackTraceElement.getMethodName().equals("main")) {
                    return ClassUtils.getPackageName(stackTraceElement.getClassName());
                }
            }
        }

        // Reached when no main method is on the stack, such as when the context is started by a
        // container; set basePackages explicitly in that case.
        throw new IllegalStateException("can't find matched base package");
    }

    /**
     * Interceptor order is per-interface refs, then per-interface classes, then global refs, then
     * the shared global instances, and this list order is what addInterceptors receives.
     */
    private Object createProxyBean(ClientConfigHolder globalClientConfigHolder,
                                   Class<?> clazz,
                                   List<Interceptor> interceptors,
                                   String[] interceptorsRef) {
        SpringRestIntegration springRestIntegration = clazz.getAnnotation(SpringRestIntegration.class);
        List<Interceptor> newInterceptors = new ArrayList<>();
        if (springRestIntegration.interceptorsRef().length > 0||
                springRestIntegration.interceptorClasses().length> 0) {
            for (String interceptor : springRestIntegration.interceptorsRef()) {
                // Named interceptors must exist as beans of type Interceptor, or getBean throws
                // and the proxy bean fails to build.
                newInterceptors.add(beanFactory.getBean(interceptor, Interceptor.class));
            }
            for (Class<? extends Interceptor> interceptorClass : springRestIntegration.interceptorClasses()) {
                Interceptor interceptor = null;
                try {
                    // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so
                    // several matching beans also fall through to direct instantiation below.
                    interceptor = beanFactory.getBean(interceptorClass);
                    log.debug("find matched bean [{}]", interceptorClass.getName());
                } catch (NoSuchBeanDefinitionException e) {
                    if (log.isTraceEnabled()) {
                        log.debug("can't find matched bean " + interceptorClass.getName(), e);
                    }
                }

                if (interceptor == null) {
                    // This fallback instance is new for each proxy and is not managed by Spring.
                    interceptor = BeanUtils.instantiateClass(interceptorClass);
                    log.debug("can't find matched bean [{}], instantiate class success."
                            , interceptorClass.getName());
                }
                newInterceptors.add(interceptor);
            }
        }
        for (String interceptorRef : interceptorsRef) {
            newInterceptors.add(beanFactory.getBean(interceptorRef, Interceptor.class));
        }
        newInterceptors.addAll(interceptors);
        // An interface without Rest gets an empty host; the value passes through the resolver, so
        // ${...} placeholders work in it.
        String host = Optional.ofNullable(clazz.getAnnotation(Rest.class))
                .map(Rest::value)
                .orElse("");
        Object proxyBean = ProxyBuilder.newBuilder()
                .classLoader(classLoader)
                .proxyInterface(clazz)
                .host(valueResolver.resolveStringValue(host))
                .addInterceptors(newInterceptors)
                .build();
        // merge returns a copy, so the shared global holder is never changed by one interface's
        // settings.
        ClientConfigHolder clientConfigHolder = globalClientConfigHolder.merge(springRestIntegration, valueResolver);
        // The cast requires the built proxy to implement HttpClientConfig; otherwise a
        // ClassCastException stops this bean's creation.
        HttpClientConfig httpClientConfig = (HttpClientConfig) proxyBean;
        if (StringUtils.isNotEmpty(clientConfigHolder.getCharset())) {
            // Charset.forName throws for an unknown charset name, which fails this bean's
            // creation.
            httpClientConfig.setCharset(Charset.forName(clientConfigHolder.getCharset()));
        }
        if (StringUtils.isNotEmpty(clientConfigHolder.getUserAgent())) {
            httpClientConfig.setUserAgent(clientConfigHolder.getUserAgent());
        }
        // The timeouts are applied only as a pair: a socket timeout of 3000 with no connect
        // timeout sets neither.
        if (clientConfigHolder.getSocketTimeout() != null && clientConfigHolder.getConnectTimeout() != null) {
            httpClientConfig.setTimeout(clientConfigHolder.getSocketTimeout(),
                    clientConfigHolder.getConnectTimeout());
        }
        return proxyBean;
    }

    private ClassPathScanningCandidateComponentProvider createClassScanner() {
        // Default filters are off, so only the SpringRestIntegration include filter selects
        // classes; the override admits interfaces, which the standard candidate check rejects.
        return new ClassPathScanningCandidateComponentProvider(false, environment) {

            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }

        };
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
        // Assumes a ConfigurableBeanFactory. The resolver handles ${...} placeholders in hosts and
        // client settings. The EnableRest settings are read while bean definitions are registered,
        // before the factory can resolve placeholders, so the environment resolves them first.
        EmbeddedValueResolver embeddedValueResolver = new EmbeddedValueResolver((ConfigurableBeanFactory) beanFactory);
        // The environment field is read when the lambda runs, not when it is built, so the order
        // of setEnvironment and setBeanFactory does not matter.
        this.valueResolver = value -> embeddedValueResolver.resolveStringValue(environment.resolvePlaceholders(value));
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * A null field means the setting was not given; string fields may also be empty, which
     * createProxyBean treats the same way.
     */
    @Data
    private static class ClientConfigHolder {
        private String userAgent;
        private String charset;
        private Integer socketTimeout;
        private Integer connectTimeout;

        /**
         * Builds the global settings from the EnableRest attribute map, which stores int
         * attributes as Integer values.
         */
        private static ClientConfigHolder from(Map<String, Object> attributes, StringValueResolver valueResolver) {
            ClientConfigHolder holder = new ClientConfigHolder();
            holder.setUserAgent(SpringIntegrationUtil.parseString(valueResolver, (String) attributes.get("userAgent"),
                    (String) attributes.get("userAgentString"),
                    "userAgent and userAgentString cannot be set at the same time"));
            holder.setCharset(SpringIntegrationUtil.parseString(valueResolver, (String) attributes.get("charset"),
                    (String) attributes.get("charsetString"),
                    "charset and charsetString cannot be set at the same time"));
            Integer socketTimeout = SpringIntegrationUtil.parseInt(valueResolver,
                    (Integer) attributes.get("socketTimeout"),
                    (String) attributes.get("socketTimeoutString"),
                    "socketTimeout and socketTimeoutString cannot be set at the same time");
            // A null timeout leaves the field null, so a missing timeout never overwrites a value.
            if (socketTimeout != null) {
                holder.setSocketTimeout(socketTimeout);
            }
            Integer connectTimeout = SpringIntegrationUtil.parseInt(valueResolver,
                    (Integer) attributes.get("connectTimeout"),
                    (String) attributes.get("connectTimeoutString"),
                    "connectTimeout and connectTimeoutString cannot be set at the same time");
            if (connectTimeout != null) {
                holder.setConnectTimeout(connectTimeout);
            }

            return holder;
        }

        /**
         * Starts from a copy of the global values and overrides only those the interface provides:
         * strings when not blank, timeouts when not null.
         */
        private ClientConfigHolder merge(SpringRestIntegration annotation, StringValueResolver valueResolver) {
            ClientConfigHolder clone = new ClientConfigHolder();
            clone.setUserAgent(this.userAgent);
            clone.setCharset(this.charset);
            clone.setSocketTimeout(this.socketTimeout);
            clone.setConnectTimeout(this.connectTimeout);
            String newUserAgent = SpringIntegrationUtil.parseString(valueResolver, annotation.userAgent(),
                    annotation.userAgentString(),
                    "userAgent and userAgentString cannot be set at the same time");
            // A blank per-interface user agent keeps the global one; with neither given,
            // createProxyBean leaves the proxy's user agent alone.
            if (StringUtils.isNotBlank(newUserAgent)) {
                clone.setUserAgent(newUserAgent);
            }
            String newCharset = SpringIntegrationUtil.parseString(valueResolver, annotation.charset(),
                    annotation.charsetString(),
                    "charset and charsetString cannot be set at the same time");
            if (StringUtils.isNotBlank(newCharset)) {
                clone.setCharset(newCharset);
            }
            // The same both-forms check applies per interface, so a conflict here fails only this
            // interface's bean creation.
            Integer newSocketTimeout = SpringIntegrationUtil.parseInt(valueResolver, annotation.socketTimeout(),
                    annotation.socketTimeoutString(),
                    "socketTimeout and socketTimeoutString cannot be set at the same time");
            if (newSocketTimeout != null) {
                clone.setSocketTimeout(newSocketTimeout);
            }
            Integer newConnectTimeout = SpringIntegrationUtil.parseInt(valueResolver,
                    annotation.connectTimeout(),
                    annotation.connectTimeoutString(),
                    "connectTimeout and connectTimeoutString cannot be set at the same time");
            // Overriding one timeout keeps the global value of the other, so the pair can still be
            // complete after merging.
            if (newConnectTimeout != null) {
                clone.setConnectTimeout(newConnectTimeout);
            }

            return clone;
        }

    }

}
