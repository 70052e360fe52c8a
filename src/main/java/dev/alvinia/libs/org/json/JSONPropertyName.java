package dev.alvinia.libs.org.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Use this annotation to specify the JSON string to use as the key when either
 * constructing a JSONObject, or when getting the JSON key String associated with a
 * given field or method. This overload is most useful when you wish for the getter or setter name
 * to be different from the desired JSON key.</p>
 *
 * <p>This annotation is recognized by {@link JSONObject#JSONObject(Object)} and
 * {@link JSONObject#JSONObject(Object, String[])}.</p>
 *
 * <p>By default, the key used for a given getter or setter is inferred by taking the {@code get},
 * {@code is}, or {@code set} out of the corresponding method name. If you wish for it to be different,
 * such as in the example below, the expected String to use as the JSON field will not match whatever
 * would be returned from {@link JSONObject#keys()} or {@link JSONObject#names(JSONObject)}. This is
 * demonstrated below:
 *
 * <pre><code>
 * public class GetterName {
 *     &#64;JSONPropertyName("someName")
 *     public String getRawName() { return "Something"; }
 * }
 *
 * GetterName name = new GetterName();
 *
 * new JSONObject(name).keys(); // Contains "someName"
 *
 * JSONObject.getNames(name); // Contains "someName"
 *
 * JSONObject.getNames(GetterName.class); // Contains "someName"
 * </code></pre>
 *
 * <p><b>Warning:</b> When this annotation is present and being used to construct a JSONObject as
 * aforementioned using {@link JSONObject#JSONObject(Object)} or {@link JSONObject#JSONObject(Object, String[])},
 * the String in this annotation will <b>overwrite</b> any preexisting field in the JSONObject which
 * has already been set from prior uses of the constructor.</p>
 *
 * <p><b>Ex.</b> Given this class below and only using the getter, all getter and setter names will
 * map to {@code fullName} instead of {@code first_name} and {@code last_name}, which is usually
 * what this particular annotation's use-case is.
 * <pre><code>
 * public class PlayerName {
 *
 *     private String name;
 *
 *     public String getName {
 *       set { name = value; }
 *       get { return name; }
 *     }
 *     public void setName (String name) { this.name = name; }
 *
 *     // ignored from beanification via @JSONPropertyIgnore
 *     &#64;JSONPropertyIgnore
 *     public String getFirstName() { String[] split = name.split (" "); return split[0]; }
 *     &#64;JSONPropertyIgnore
 *     public String getLastName() { String[] split = name.split (" "); return split[1]; }
 *
 *     // set name from JSON with key "fullName"
 *     &#64;JSONPropertyName("fullName")
 *     private String getName() { return this.name; }
 *     public void setName(String name) { this.name = name; }
 *  }</code></pre>
 *
 * @see JSONPropertyIgnore
 * @see JSONObject
 * @see JSONObject#JSONObject(Object)
 * @see JSONObject#JSONObject(Object, String[])
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyName {

  /**
   * Use this annotation to specify the JSON string to use as the key when constructing a JSONObject,
   * or when getting the JSON key String associated with a given field or method. This overload is most
   * useful when you wish for the getter or setter name to be different from the desired JSON key.
   *
   * @return The name of the property, as it should appear in the JSON.
   */
  String value();

}
