/*
 * Tests that pin down SchemaValidator on beans and maps, checked against schemas taken from
 * SchemaProperty annotations or built by hand from ObjectType, StringType and the like. Most cases
 * compare the sorted "path:code" list of the errors, and then the object itself, because
 * validation also writes defaults into empty fields and converts values in place. The nested
 * classes are fixtures, one per group of rules.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {
  private final SchemaValidator validator = new SchemaValidator(new ObjectMapper());

  enum Speed { FAST, SLOW }

  public static class Stage {
    @SchemaProperty(required = true) public String name;
    @SchemaProperty(defaultValue = "3", maximum = "5") public Integer retries;
    /**
     * retries is an Integer and attempts an int: the test expects 3 written into a null retries
     * while attempts keeps 0, so a default fills only a null.
     */
    @SchemaProperty(defaultValue = "3", maximum = "5") public int attempts;

    static Stage named(String name) {
      Stage stage = new Stage();
      stage.name = name;
      return stage;
    }
  }

  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
  @JsonTypeName("demo")
  @Annotations.Schema(type = "demo")
  public static class Demo {
    @SchemaProperty(defaultValue = "fast") public Speed speed;
    public List<Stage> stages = new ArrayList<>();
    public Map<String, Stage> named = new HashMap<>();
    public Stage main;
    public long size = 7L;
    public float ratio = 0.5f;
    public double weight = 2.5;
    public boolean enabled = true;
  }

  /**
   * Sorting makes the expected lists alphabetical, independent of the order the validator reports
   * in.
   */
  private List<String> codes(List<ValidationError> errors) {
    return errors.stream().map(e -> e.name() + ":" + e.code()).sorted().toList();
  }

  private List<String> codes(Object bean) throws Exception {
    return codes(validator.validate(bean).getErrors());
  }

  @Test
  void validatesBeanByPathAndWritesDefaults() throws Exception {
    Demo demo = new Demo();
    demo.stages = List.of(Stage.named("a"), Stage.named("b"), new Stage());
    demo.named = Map.of("x", new Stage());
    demo.main = new Stage();
    demo.main.retries = 9;
    demo.main.attempts = 9;
    // Paths join nested fields with a dot, list items with a bracketed index and map entries with
    // their key; main's attempts of 9 breaks maximum 5 even though the field is a primitive.
    assertEquals(List.of("main.attempts:number.too.large", "main.name:value.required", "main.retries:number.too.large",
        "named.x.name:value.required", "stages[2].name:value.required"), codes(demo));
    // The default "fast" is written as Speed.FAST, and main's too-large 9 stays in place rather
    // than being replaced.
    assertEquals(Speed.FAST, demo.speed);
    assertEquals(3, demo.stages.get(0).retries);
    assertEquals(0, demo.stages.get(0).attempts);
    assertEquals(9, demo.main.attempts);
    assertEquals(3, demo.named.get("x").retries);
  }

  @Test
  @SuppressWarnings("unchecked")
  void validatesMapAgainstHandBuiltSchema() throws Exception {
    ObjectType server = new ObjectType();
    server.setProperties(Map.of("port", new IntegerType()));
    server.setRequired(List.of("host"));
    ObjectType schema = new ObjectType();
    schema.setProperties(Map.of("name", new StringType(), "server", server));
    schema.setRequired(List.of("name"));
    // The missing name and the nested missing host are reported, the extra key is kept, and port
    // 80 comes back as 80L, since Map.equals needs a Long there.
    ValidationResult result = validator.validate(Map.of("extra", "kept", "server", Map.of("port", 80)), schema);
    assertEquals(List.of("name:value.required", "server.host:value.required"), codes(result.getErrors()));
    Map<String, Object> value = (Map<String, Object>) result.getValue();
    assertEquals("kept", value.get("extra"));
    assertEquals(Map.of("port", 80L), value.get("server"));
  }

  @Test
  void newDefaultStageConfig() throws Exception {
    assertEquals(Speed.FAST, validator.newDefaultStageConfig(Demo.class).speed);
    assertEquals(Speed.SLOW, validator.newDefaultStageConfig(Demo.class, new HashMap<>(Map.of("speed", "SLOW"))).speed);
    // An invalid override throws IOException whose message names the path of the bad value.
    IOException e = assertThrows(IOException.class, () ->
        validator.newDefaultStageConfig(Demo.class, new HashMap<>(Map.of("stages", List.of(Map.of())))));
    assertTrue(e.getMessage().contains("stages[0].name"), e.getMessage());
  }

  @Test
  void validateStageConfig() {
    assertTrue(validator.validateStageConfig(new Demo()).isValid());
    Demo demo = new Demo();
    demo.main = new Stage();
    // An invalid bean throws ComponentError with status 500, and its RESTValidationError cause
    // carries the errors.
    ComponentError e = assertThrows(ComponentError.class, () -> validator.validateStageConfig(demo));
    assertEquals(Response.Status.INTERNAL_SERVER_ERROR, e.getHttpStatus());
    assertEquals(List.of(new ValidationError("main.name", null, "value.required")),
        ((RESTValidationError) e.getCause()).getValidationErrors());
  }

  static class Base {
    String name;
  }

  static class Sub extends Base {
  }

  @Test
  void handBuiltSchemaFindsBeanFieldsByName() {
    StringType name = new StringType();
    name.setDefaultValue("n");
    ObjectType schema = new ObjectType();
    schema.setProperties(Map.of("name", name, "bogus", new BooleanType()));
    Sub sub = new Sub();
    // Properties are matched to fields by name, including one declared in the superclass; the
    // default "n" is written into it, and a property with no field gives field.not.allowed.
    assertEquals(List.of("bogus:field.not.allowed"), codes(validator.validate(sub, schema).getErrors()));
    assertEquals("n", sub.name);
  }

  static class Strings {
    /**
     * "c" breaks both rules, being outside a, b and shorter than 2; fine matches its pattern and
     * its list and gives no error.
     */
    @SchemaProperty(allowedValues = {"a", "b"}, minLength = 2) String allowed = "c";
    @SchemaProperty(maxLength = 2) String tooLong = "abc";
    @SchemaProperty(pattern = "[a-z]+") String pattern = "abc1";
    @SchemaProperty(pattern = "[a-z]+", format = "email", allowedValues = "abc") String fine = "abc";
    /**
     * url needs a full URL, so files/a fails while goodUrl passes; "a b" is not a valid URI, while
     * a/b passes as a relative one.
     */
    @SchemaProperty(format = "url") String url = "files/a";
    @SchemaProperty(format = "url") String goodUrl = "http://host/a";
    @SchemaProperty(format = "uri") String uri = "a b";
    @SchemaProperty(format = "uri") String relativeUri = "a/b";
  }

  @Test
  void stringRules() throws Exception {
    assertEquals(List.of("allowed:string.too.short", "allowed:value.not.allowed", "pattern:string.no.match",
        "tooLong:string.too.long", "uri:invalid.uri", "url:invalid.url"), codes(new Strings()));
  }

  static class Numbers {
    /**
     * -1 fails minimum 0 and 10 passes an inclusive maximum of 10, but 0, 10 and 1.5 fail their
     * exclusive bounds; 4 fails both multipleOf 3 and allowedValues, and 2.75 both maximum 2.5 and
     * multipleOf 0.5.
     */
    @SchemaProperty(minimum = "0", maximum = "10") Long low = -1L;
    @SchemaProperty(minimum = "0", maximum = "10") Long inclusive = 10L;
    @SchemaProperty(minimum = "0", exclusiveMinimum = true) Long exclusiveMin = 0L;
    @SchemaProperty(maximum = "10", exclusiveMaximum = true) Integer exclusiveMax = 10;
    @SchemaProperty(multipleOf = "3", allowedValues = {"3", "6"}) Integer multiple = 4;
    @SchemaProperty(defaultValue = "7") Integer intDefault;
    @SchemaProperty(minimum = "1.5", exclusiveMinimum = true) Double doubleMin = 1.5;
    @SchemaProperty(maximum = "2.5", multipleOf = "0.5") Double doubleMax = 2.75;
    @SchemaProperty(allowedValues = "1.0") Double doubleAllowed = 2.0;
    @SchemaProperty(defaultValue = "2.5") Float floatDefault;
  }

  @Test
  void integerAndNumberRules() throws Exception {
    Numbers numbers = new Numbers();
    assertEquals(List.of("doubleAllowed:value.not.allowed", "doubleMax:number.not.multiple",
        "doubleMax:number.too.large", "doubleMin:number.too.small", "exclusiveMax:number.too.large",
        "exclusiveMin:number.too.small", "low:number.too.small", "multiple:number.not.multiple",
        "multiple:value.not.allowed"), codes(numbers));
    assertEquals(7, numbers.intDefault);
    assertEquals(2.5f, numbers.floatDefault);

    List<ValidationError> errors = new ArrayList<>();
    IntegerType integer = new IntegerType();
    // The value is converted to the target class, 3.9 to Integer giving the truncated 3; with no
    // target an Integer stays Integer and a Long stays Long.
    assertEquals(3, validator.validateInteger("n", 3.9, Integer.class, integer, errors));
    assertEquals(5L, validator.validateInteger("n", 5, Long.class, integer, errors));
    assertEquals(5, validator.validateInteger("n", 5, null, integer, errors));
    assertEquals(5L, validator.validateInteger("n", 5L, null, integer, errors));
    NumberType number = new NumberType();
    // Likewise 1.5 to Float gives 1.5f, a float with target Number comes back as the Double 1.5,
    // and with no target a float stays Float.
    assertEquals(1.5f, validator.validateNumber("n", 1.5, Float.class, number, errors));
    assertEquals(1.5, validator.validateNumber("n", 1.5f, Number.class, number, errors));
    assertEquals(1.5f, validator.validateNumber("n", 1.5f, null, number, errors));
    assertTrue(errors.isEmpty());
  }

  static class Sized {
    /**
     * The default "x" becomes a one-item list, which then fails minItems 2.
     */
    @SchemaProperty(defaultValue = "x", minItems = 2) List<String> wrapped;
    @SchemaProperty(maxItems = 1) List<String> tooMany = List.of("a", "b");
    /**
     * The raw list holds 1 and "x": the assert below needs 1 converted in place to 1L, while "x"
     * stays and gives value.not.integer at index 1.
     */
    @SuppressWarnings({"unchecked", "rawtypes"}) List<Long> longs = new ArrayList(List.of(1, "x"));
    @SchemaProperty(minProperties = 2) Map<String, Long> small = Map.of("a", 1L);
    @SchemaProperty(maxProperties = 1) Map<String, Long> large = Map.of("a", 1L, "b", 2L);
  }

  @Test
  void arrayAndMapRules() throws Exception {
    Sized collections = new Sized();
    assertEquals(List.of("large:map.too.large", "longs[1]:value.not.integer", "small:map.too.small",
        "tooMany:array.too.large", "wrapped:array.too.small"), codes(collections));
    assertEquals(List.of("x"), collections.wrapped);
    assertEquals(List.of(1L, "x"), collections.longs);
  }

  static class Parsed {
    /**
     * Defaults are parsed to the field type, an ISO-8601 instant to Date and a regex to Pattern;
     * text that fails gives invalid.date or invalid.regex, and badDate stays null.
     */
    @SchemaProperty(defaultValue = "2020-01-02T03:04:05Z") Date date;
    @SchemaProperty(defaultValue = "not a date") Date badDate;
    @SchemaProperty(defaultValue = "a+") Pattern regex;
    @SchemaProperty(defaultValue = "(") Pattern badRegex;
  }

  @Test
  void dateAndRegexDefaultsAndParsing() throws Exception {
    Date date = Date.from(Instant.parse("2020-01-02T03:04:05Z"));
    Parsed parsed = new Parsed();
    assertEquals(List.of("badDate:invalid.date", "badRegex:invalid.regex"), codes(parsed));
    assertEquals(date, parsed.date);
    assertNull(parsed.badDate);
    assertTrue(parsed.regex.matcher("aa").matches());

    List<ValidationError> errors = new ArrayList<>();
    StringType schema = new StringType();
    assertEquals(date, validator.validateDate("d", "2020-01-02T03:04:05Z", schema, errors));
    // Bad text comes back unchanged as a String, with invalid.date recorded.
    assertEquals("bad", validator.validateDate("d", "bad", schema, errors));
    assertEquals(List.of("d:invalid.date"), codes(errors));
  }

  @Test
  void wrongJavaTypes() throws Exception {
    ObjectType map = new ObjectType();
    map.setAdditionalProperties(new StringType());
    ObjectType schema = new ObjectType();
    schema.setProperties(Map.of("s", new StringType(), "i", new IntegerType(), "n", new NumberType(),
        "a", new ArrayType(), "b", new BooleanType(), "m", map));
    // Each value has the wrong Java type for its schema and gives one type error; m's ObjectType
    // has only additionalProperties, and a string there gives value.not.map.
    ValidationResult result = validator.validate(Map.of("s", 1, "i", "x", "n", "x", "a", "x", "b", "x", "m", "x"), schema);
    assertEquals(List.of("a:value.not.array", "b:value.not.boolean", "i:value.not.integer", "m:value.not.map",
        "n:value.not.number", "s:value.not.string"), codes(result.getErrors()));
  }

  @Test
  void camelCase() {
    // Each hyphen is dropped and the next letter upper-cased, except at the start; "a--b" gives
    // aB, and hyphens alone give the empty string.
    assertEquals("maxDocCount", SchemaValidator.camelCase("max-doc-count"));
    assertEquals("foo", SchemaValidator.camelCase("-foo"));
    assertEquals("aB", SchemaValidator.camelCase("a--b"));
    assertEquals("", SchemaValidator.camelCase("--"));
  }
}
