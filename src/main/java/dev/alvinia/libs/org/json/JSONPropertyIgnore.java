package dev.alvinia.libs.org.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>If a getter or field account for a non-existing property, then this annotation will
 * exclude those fields and methods from consideration in JSON serialization, as
 * they otherwise could be.
 *
 * <p><b>Ex.</b> The below class will only serialize the 1 field, however it would normally serialize
 * the 3 fields below it - this annotation is how we hide those extra fields from consideration in
 * beanification.
 * <pre><code>
 * public class PlayerName {
 *
 *     private String name;
 *
 *     public String getName() { return name; }
 *     public void setName (String name) { this.name = name; }
 *
 *     // ignored from beanification via @JSONPropertyIgnore
 *     &#64;JSONPropertyIgnore
 *     public String getFirstName() { String[] split = name.split (" "); return split[0]; }
 *     public int size { get { return name.length; } }
 *     public int getsize() { return name.length; }
 *  }</code></pre>
 *
 * @see JSONPropertyName
 * @see JSONObject
 * @see JSONObject#JSONObject(Object)
 * @see JSONObject#JSONObject(Object, String[])
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyIgnore {
}
