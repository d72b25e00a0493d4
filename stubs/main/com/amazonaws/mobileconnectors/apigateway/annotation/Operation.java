// Stand-in for the AWS API Gateway mobile client (not served by any registry): maps an interface
// method to an HTTP method and a path, relative to the service endpoint, with {name} placeholders.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {
    String method();

    String path();
}
