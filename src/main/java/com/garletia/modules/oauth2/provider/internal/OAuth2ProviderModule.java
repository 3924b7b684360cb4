package com.garletia.modules.oauth2.provider.internal;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;
import com.garletia.modules.oauth2.provider.api.ratelimit.PeriodRateLimiter;
import com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter;
import com.garletia.modules.oauth2.provider.api.token.generator.MultipleRefreshTokensStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.NoRefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.RefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.SingleRefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * Bean providing configuration inputs for the ExtensionModel annotation
 */
@Extension(name = "OAuth2 Provider", category = Category.SELECT)
@Xml(prefix = "oauth2-provider")
@Configurations(OAuth2ProviderConfiguration.class)
@ErrorTypes(OAuth2ProviderError.class)
@SubTypesMapping(value = {
        @SubTypeMapping(baseType = RefreshTokenStrategy.class, subTypes = {
                NoRefreshTokenStrategy.class,
                SingleRefreshTokenStrategy.class,
                MultipleRefreshTokensStrategy.class
        }),
        @SubTypeMapping(baseType = RateLimiter.class, subTypes = PeriodRateLimiter.class)
})
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Export(classes = {Constants.class, OAuth2Exception.class}, resources = {"www-static/auth.html"})
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class OAuth2ProviderModule {
    /**
     * This is just a class with annotations, no need for any code
     */
}
