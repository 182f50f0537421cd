/*
 * Supplies a runtime instance of the Named qualifier whose value() returns the string given to the
 * constructor.
 */
package jakarta.inject;

import jakarta.enterprise.util.AnnotationLiteral;

/*
 * ArC generated annotation literal of @Named.
 */
public class Named_ArcAnnotationLiteral extends AnnotationLiteral<Named> implements Named {
    private final String value;

    public Named_ArcAnnotationLiteral(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
