// Stand-in for the AWS API Gateway mobile client (not served by any registry): binds a method
// argument to a path placeholder (location "path") or a query parameter (location "query").
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    String location();
}
