/*
 * Default token generator: each call for a new token identifier returns the value of
 * Utils.generateUniqueId.
 */
package com.garletia.modules.oauth2.provider.api.token.generator;

import com.garletia.modules.oauth2.provider.internal.Utils;

public class TokenGeneratorDefaultStrategy implements TokenGeneratorStrategy {

    @Override
    public String generateToken()
    {
        return Utils.generateUniqueId();
    }


}
