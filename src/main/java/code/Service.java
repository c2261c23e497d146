package code;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of the service object that HttpServer may call by name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Service {

    /**
         * @return the name a request gives in its serviceName attribute.
         */
    String serviceName();

    /**
         * @return "true" when the result is a plain value (or a list of them).
         */
    String primitive() default "false";
}
