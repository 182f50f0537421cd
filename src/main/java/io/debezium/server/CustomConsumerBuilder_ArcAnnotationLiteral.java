/*
 * Supplies one shared value of the @CustomConsumerBuilder qualifier, for code that selects
 * qualified beans at run time instead of by injection.
 */
package io.debezium.server;

import jakarta.enterprise.util.AnnotationLiteral;

/*
 * ArC generated annotation literal of @CustomConsumerBuilder.
 */
public class CustomConsumerBuilder_ArcAnnotationLiteral extends AnnotationLiteral<CustomConsumerBuilder>
        implements CustomConsumerBuilder {
    public static final CustomConsumerBuilder_ArcAnnotationLiteral INSTANCE = new CustomConsumerBuilder_ArcAnnotationLiteral();
}
