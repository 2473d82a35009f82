/*
 * Parses a lenient JSON-like text into a small tree of JSONValue objects: hashes, arrays, strings
 * and a null marker. parse wraps the input in a RootContext that owns the only cursor. Each nested
 * hash, array or plain value gets a context whose cursor calls pass up the parent chain to that
 * root, so every parse method advances the same position. A new context announces itself to its
 * parent through init, and only RootContext and NestedContext keep it, which is how each level
 * finds the value just parsed. The recursive parse methods set each context's state to decide
 * which characters may come next.
 */
package cz.drabevex.kshield.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final
class JSONUtil {

  /**
   * Returns JSONString.EMPTY when the input is empty or only whitespace, because no value context
   * is then created. Syntax errors are raised as KShieldParserException, but a null argument is an
   * IllegalArgumentException.
   */
  static JSONValue parse(String json) throws KShieldParserException {
    if (json == null) throw new IllegalArgumentException("Parameter json is must not be null");

    // The cursor starts at -1 because next() pre-increments, so the first call reads index 0.
    ParserContext ctx = new RootContext(json.toCharArray(), -1);
    parseJsonValue(ctx);

    // Only whitespace may follow the top-level value; for example "abc x" ends the plain value at
    // the space and then fails here on 'x'.
    consumeTrailingWhitespaces(ctx);

    return ctx.value();
  }

  private static void consumeTrailingWhitespaces(ParserContext ctx)
      throws KShieldParserException {
    while (ctx.hasNext()) {
      char ch = ctx.next();
      if (!Character.isWhitespace(ch)) {
        throw new KShieldParserException("JSON Syntax Error: Unexpected character after JSON [offset="
            + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
      }
    }
  }

  /**
   * Stops at the first non-whitespace character and steps back over it, so the caller's next()
   * returns that character.
   */
  private static void consumeWhitespaces(ParserContext ctx) {
    while (ctx.hasNext()) {
      char ch = ctx.next();
      if (!Character.isWhitespace(ch)) {
        ctx.back();
        return;
      }
    }
  }

  /**
   * Picks the value kind from the first non-whitespace character; for a plain value the character
   * is pushed back so parseJsonString reads it too. At end of input no context is created, and the
   * enclosing RootContext or NestedContext then yields JSONString.EMPTY.
   */
  private static void parseJsonValue(ParserContext ctx)
      throws KShieldParserException {
    consumeWhitespaces(ctx);
    if (ctx.hasNext()) {
      char ch = ctx.next();
      switch (ch) {
        case '{':
          parseJsonBean(new HashContext(ctx));
          return;
        case '[':
          parseJsonArray(new ArrayContext(ctx));
          return;
        default:
          ctx.back();
          parseJsonString(new PlainContext(ctx));
          return;
      }
    }
  }

  /**
   * Collects an unquoted run of letters and digits, or one quoted token, into ctx.buf;
   * PlainContext.value() later turns the buffer into a string or JSONNull.
   */
  private static void parseJsonString(PlainContext ctx)
      throws KShieldParserException {
    while (ctx.hasNext()) {
      char ch = ctx.next();

      // Whitespace ends a value only once something was collected, and it is consumed rather than
      // pushed back.
      if (Character.isWhitespace(ch) && ctx.buf.length() > 0) {
        ctx.state = State.AFTER_VALUE;
        return;
      }

      switch (ch) {
        case '\'':
          // The buffer is reset by the quoted read, so the quoted text replaces anything collected
          // before, and the state now records that the value was quoted.
          parseSingleQuotedValue(ctx.buf, ctx);
          return;
        case '"':
          parseDoubleQuotedValue(ctx.buf, ctx);
          return;
        case ',':
        case '}':
        case ']':
          // Delimiters belong to the enclosing hash or array, so they are pushed back for it to
          // read; with an empty buffer, as in {a:}, the value becomes JSONNull.
          ctx.back();
          return;
        default:
          // Only Character.isLetterOrDigit passes, so 12 or true are kept, while -1 or 1.5 fail
          // here and must be quoted to be read.
          if (Character.isLetterOrDigit(ch)) {
            ctx.buf.append(ch);
            continue;
          } else {
            throw new KShieldParserException("JSON Syntax Error: Illegal character in unquoted value [offset="
                + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
          }
      }
    }
  }

  /**
   * Reads key/value pairs after the opening brace until the closing '}'. The property builder is
   * reused for every key, and ctx.state moves between PROPERTY, AFTER_PROPERTY and AFTER_VALUE to
   * decide whether ':', ',' or '}' is allowed.
   */
  private static void parseJsonBean(HashContext ctx) throws KShieldParserException {
    StringBuilder property = new StringBuilder();
    while (ctx.hasNext()) {
      consumeWhitespaces(ctx);
      if (!ctx.hasNext()) return;

      char ch = ctx.next();
      switch (ch) {
        case '}':
          // A closing brace is accepted right after '{' or ',' (state PROPERTY) or after a value,
          // so both {} and {a:1,} close normally; after a bare key, as in {a }, it is an error.
          if ((ctx.state == State.PROPERTY) || ctx.valueState()) {
            ctx.state = State.AFTER_VALUE;
            return;
          } else {
            throw new KShieldParserException("JSON Syntax Error: Unexpected end of nested hash value ["
                + "offset=" + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
          }
        case ':':
          // While a key is expected or has just been read, ':' starts the value, which is stored
          // under the current key text.
          if (ctx.propertyState()) {
            parseNestedValue(property.toString(), ctx);
            break;
          }
          // Outside property states the ':' goes to parseProperty, which resets the key to empty
          // and pushes ':' back, so the next loop reads it as the separator.
          ctx.back();
          parseProperty(property, ctx);
          break;
        case ',':
          // A comma is legal only after a value and reopens key reading; a leading or doubled
          // comma, as in {,a:1} or {a:1,,b:2}, fails.
          if (ctx.valueState()) {
            ctx.state = State.PROPERTY;
            break;
          } else {
            throw new KShieldParserException("JSON Syntax Error: Unexpected comma character inside hash [offset="
                + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
          }
        default:
          // Any other character starts a key and is pushed back so parseProperty reads it as the
          // first key character.
          ctx.back();
          parseProperty(property, ctx);
          break;
      }
    }
  }

  /**
   * Fills property with one key, unquoted or quoted, and returns with the cursor just before a
   * following ':' or just after ending whitespace. An unquoted key follows Java identifier rules:
   * _id or $x pass, while 1a fails.
   */
  private static void parseProperty(StringBuilder property, HashContext ctx)
      throws KShieldParserException {
    property.setLength(0);

    while (ctx.hasNext()) {
      char ch = ctx.next();
      if (Character.isWhitespace(ch) && (property.length() > 0)) {
        ctx.state = State.AFTER_PROPERTY;
        return;
      }

      switch (ch) {
        case '\'':
          parseSingleQuotedProperty(property, ctx);
          // After a quoted key the loop goes on, so following whitespace or ':' ends the key
          // through the cases here.
          continue;
        case '"':
          parseDoubleQuotedProperty(property, ctx);
          continue;
        case ':':
          ctx.back();
          ctx.state = State.AFTER_PROPERTY;
          return;
        case '}':
          // With nothing collected, '}' is pushed back and the state left alone, so parseJsonBean
          // decides whether closing is allowed.
          if (property.length() == 0) {
            ctx.back();
            return;
          } else {
            throw new KShieldParserException("JSON Syntax Error: Unexpected character inside property [offset="
                + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
          }
        default:
          if (Character.isJavaIdentifierStart(ch) || ((property.length() > 0) && Character.isJavaIdentifierPart(ch))) {
            property.append(ch);
          } else {
            throw new KShieldParserException("JSON Syntax Error: Unexpected character inside property [offset="
                + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
          }
          continue;
      }
    }
  }

  private static void parseSingleQuotedProperty(StringBuilder buf, HashContext ctx) {
    parseQuotedToken(buf, ctx, '\'');
    ctx.state = State.AFTER_PROPERTY;
  }

  private static void parseSingleQuotedValue(StringBuilder buf, AbstractContext ctx) {
    parseQuotedToken(buf, ctx, '\'');
    ctx.state = State.SINGLE_QUOTED_VALUE;
  }

  private static void parseDoubleQuotedProperty(StringBuilder buf, HashContext ctx) {
    parseQuotedToken(buf, ctx, '"');
    ctx.state = State.AFTER_PROPERTY;
  }

  private static void parseDoubleQuotedValue(StringBuilder buf, AbstractContext ctx) {
    parseQuotedToken(buf, ctx, '"');
    ctx.state = State.DOUBLE_QUOTED_VALUE;
  }

  /**
   * Replaces buf with the text up to the closing quote, which is consumed but not kept. A
   * backslash keeps the next character literally, with no escape translation: \" gives " and \n
   * gives n. Input that ends before a closing quote returns the text read so far.
   */
  private static void parseQuotedToken(StringBuilder buf, AbstractContext ctx, char quotChar) {
    buf.setLength(0);

    while (ctx.hasNext()) {
      char ch = ctx.next();
      if (ctx.escape) {
        ctx.escape = false;
        switch (ch) {
          default:
            buf.append(ch);
        }
      } else {
        switch (ch) {
          case '\\':
            ctx.escape = true;
            break;
          case '\'':
            if (quotChar == '\'')
              return;
            buf.append(ch);
            break;
          // No break: a double quote inside a single-quoted token falls through to default and is
          // appended.
          case '"':
            if (quotChar == '"')
              return;
          default:
            buf.append(ch);
        }
      }
    }
  }

  /**
   * Reads elements separated by commas until ']'; each element is parsed through its own
   * NestedContext and appended in input order.
   */
  private static void parseJsonArray(ArrayContext ctx) throws KShieldParserException {
    while (ctx.hasNext()) {
      consumeWhitespaces(ctx);

      // Only an array with no elements yet may close straight away, which gives an empty JSONArray
      // for [ ].
      if (ctx.array.list.isEmpty() && ctx.hasNext() && (ctx.peek() == ']')) {
        ctx.next();
        return;
      }

      parseNestedValue(ctx);

      consumeWhitespaces(ctx);
      // Input that ends after an element is a syntax error, as an array must be closed.
      if (!ctx.hasNext()) {
        throw new KShieldParserException("JSON Syntax Error: Unexpected end of array value [offset="
            + ctx.position() + ", ctx=" + ctx + "]");
      }
      char ch = ctx.next();
      switch (ch) {
        case ']':
          return;
        case ',':
          break;
        default:
          throw new KShieldParserException("JSON Syntax Error: Unexpected character in array value [offset="
              + ctx.position() + ", ch=" + ch + ", ctx=" + ctx + "]");
      }
    }
  }

  /**
   * The NestedContext catches the context that parseJsonValue creates for the value, since
   * HashContext's own init ignores it. finishValue then stores the value under the key, and a
   * repeated key keeps only the last value because the map's put replaces it.
   */
  private static void parseNestedValue(String property, HashContext ctx) throws KShieldParserException {

    NestedContext root = new NestedContext(ctx);
    parseJsonValue(root);

    ctx.finishValue(property, root);
  }

  /**
   * Same as the hash variant, but the value is appended to the array.
   */
  private static void parseNestedValue(ArrayContext ctx) throws KShieldParserException {

    NestedContext root = new NestedContext(ctx);
    parseJsonValue(root);

    ctx.finishValue(root);
  }

  private enum State {
    SINGLE_QUOTED_PROPERTY, DOUBLE_QUOTED_PROPERTY,
    SINGLE_QUOTED_VALUE, DOUBLE_QUOTED_VALUE,
    PROPERTY, VALUE, AFTER_VALUE, AFTER_PROPERTY, AFTER_PAIR
  }

  /**
   * States tested by valueState(); in a hash, ',' and a '}' after a pair are allowed only in
   * these.
   */
  static final EnumSet<State> VALUE_STATE =
      EnumSet.of(State.VALUE, State.AFTER_VALUE, State.AFTER_PAIR);

  /**
   * States tested by propertyState(); in a hash, ':' starts a value only in these.
   */
  static final EnumSet<State> PROPERTY_STATE =
      EnumSet.of(State.PROPERTY, State.AFTER_PROPERTY);

  /**
   * States tested by quoted(); PlainContext keeps its text as a string in these, so '' or 'null'
   * do not become JSONNull.
   */
  static final EnumSet<State> QUOTED =
      EnumSet.of(State.SINGLE_QUOTED_PROPERTY, State.SINGLE_QUOTED_VALUE,
          State.DOUBLE_QUOTED_PROPERTY, State.DOUBLE_QUOTED_VALUE);

  private interface ParserContext {

    JSONValue value();

    int position();

    char peek();

    char next();

    void back();

    boolean hasNext();

    void init(ParserContext ctx);
  }

  /**
   * Owns the character array and the single cursor shared by every context beneath it, and records
   * the value context created directly under it as the parse result.
   */
  private static class RootContext implements ParserContext {
    final char[] chars;
    int pos;
    ParserContext valueContext;

    RootContext(char[] chars, int pos) {
      this.chars = chars;
      this.pos = pos;
    }

    public void init(ParserContext ctx) {
      valueContext = ctx;
    }

    public JSONValue value() {
      if (valueContext != null)
        return valueContext.value();
      else
        return JSONString.EMPTY;
    }

    public int position() {
      return pos;
    }

    public char next() {
      return chars[++pos];
    }

    /**
     * Reads ahead without moving; callers check hasNext() first, since reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public char peek() {
      return chars[pos + 1];
    }

    /**
     * Never moves below -1, the position before the first character.
     */
    public void back() {
      if (pos >= 0)
        pos--;
    }

    public boolean hasNext() {
      return (pos + 1) < chars.length;
    }

    /**
     * Used in error messages: shows the text from the current position to the end, starting with
     * the offending character.
     */
    public String toString() {
      return "'" + String.valueOf(chars, pos, chars.length - pos) + "'";
    }
  }

  /**
   * Base of the nested contexts: cursor calls go to the parent, while each context carries its own
   * parse state and the escape flag for quoted tokens.
   */
  private static abstract class AbstractContext implements ParserContext {

    final ParserContext parent;
    State state = State.AFTER_VALUE;
    boolean escape = false;

    AbstractContext(ParserContext ctx) {
      parent = ctx;
      // Registering with the parent is what lets a RootContext or NestedContext later find this
      // context's value.
      parent.init(this);
    }

    public void init(ParserContext ctx) {
      // NOP
    }

    public int position() {
      return parent.position();
    }

    public char peek() {
      return parent.peek();
    }

    public char next() {
      return parent.next();
    }

    public void back() {
      parent.back();
    }

    public boolean hasNext() {
      return parent.hasNext();
    }

    public boolean quoted() {
      return QUOTED.contains(state);
    }

    public boolean valueState() {
      return VALUE_STATE.contains(state);
    }

    public boolean propertyState() {
      return PROPERTY_STATE.contains(state);
    }

    public String toString() {
      return parent.toString();
    }
  }

  private static class ArrayContext extends AbstractContext {

    final JSONArray array = new JSONArray();

    ArrayContext(ParserContext ctx) {
      super(ctx);
      state = State.VALUE;
    }

    public JSONValue value() {
      return array;
    }

    /**
     * Takes the value from the element's NestedContext, appends it, and marks that a value has
     * been read.
     */
    public void finishValue(ParserContext root) {
      JSONValue value = root.value();

      array.add(value);

      state = State.AFTER_VALUE;
    }
  }

  private static class HashContext extends AbstractContext {

    final JSONHash hash = new JSONHash();

    HashContext(ParserContext ctx) {
      super(ctx);
      state = State.PROPERTY;
    }

    public JSONValue value() {
      return hash;
    }

    /**
     * Same as the array variant, but stores under the key; put replaces an earlier value for the
     * same key.
     */
    public void finishValue(String property, ParserContext root) {
      JSONValue value = root.value();

      hash.put(property, value);

      state = State.AFTER_VALUE;
    }
  }

  /**
   * Holder between a hash or array and one of its values: parseJsonValue creates the real value
   * context with this as parent, and init records it here.
   */
  private static class NestedContext extends AbstractContext {

    ParserContext valueContext;

    NestedContext(ParserContext ctx) {
      super(ctx);
    }

    public void init(ParserContext ctx) {
      valueContext = ctx;
    }

    /**
     * With no value context, which happens when input ends where a value should start, the value
     * is an empty string rather than JSONNull.
     */
    public JSONValue value() {
      if (valueContext != null)
        return valueContext.value();
      else
        return JSONString.EMPTY;
    }
  }

  private static class PlainContext extends AbstractContext {

    final StringBuilder buf = new StringBuilder();

    PlainContext(ParserContext ctx) {
      super(ctx);
    }

    /**
     * Unquoted "null" or an empty buffer becomes JSONNull; quoted "null" stays a string.
     */
    public JSONValue value() {
      if (quoted())
        return new JSONString(buf.toString());
      else
        return handleNullValue(buf.toString());
    }
  }

  /**
   * Maps the text of an unquoted value: null, empty or exactly "null" give the shared
   * JSONNull.NULL, and anything else becomes a JSONString. For example "abc" stays a string, and
   * "NULL" does too, because the comparison is case-sensitive.
   */
  static JSONValue handleNullValue(String value) {
    if ((value != null) && !value.isEmpty() && !"null".equals(value))
      return new JSONString(value);
    else
      return JSONNull.NULL;
  }

  /**
   * Static helpers only; throwing here also stops instances made through reflection.
   */
  private JSONUtil() {
    throw new AssertionError("Forbidden use of contructor!");
  }

  interface JSONValue {

    String asString();

    boolean asBoolean();

    int asInt();

    boolean isHash();

    JSONHash asHash();

    boolean isArray();

    JSONArray asArray();

    boolean isNull();
  }

  /**
   * Default answers for a value of the wrong kind: null, false, 0, or the shared empty hash and
   * array. This lets lookups such as v.asHash().get("x") chain without null checks and end in
   * JSONNull.
   */
  static class BaseJSONValue implements JSONValue {

    public String asString() {
      return null;
    }

    public boolean asBoolean() {
      return false;
    }

    public int asInt() {
      return 0;
    }

    public boolean isNull() {
      return false;
    }

    public boolean isHash() {
      return false;
    }

    public JSONHash asHash() {
      return JSONHash.EMPTY;
    }

    public boolean isArray() {
      return false;
    }

    public JSONArray asArray() {
      return JSONArray.EMPTY;
    }
  }

  static class JSONNull extends BaseJSONValue {

    static final JSONNull NULL = new JSONNull();

    @Override
	public boolean isNull() {
      return true;
    }
  }

  static class JSONString extends BaseJSONValue {

    static final JSONString EMPTY = new JSONString("");

    protected final String value;

    protected JSONString(String v) {
      value = v;
    }

    public String toString() {
      return delimitJson(value);
    }

    public String asString() {
      return value;
    }

    /**
     * True only for "true" in any letter case; any other text gives false.
     */
    public boolean asBoolean() {
      return Boolean.parseBoolean(value);
    }

    /**
     * Decimal parse; non-numeric text such as "abc" throws NumberFormatException.
     */
    public int asInt() {
      return Integer.parseInt(value, 10);
    }
  }

  /**
   * Adds the surrounding double quotes only; the text inside is copied unchanged.
   */
  static String delimitJson(String value) {
    return "\"" + value + "\"";
  }

  static class JSONHash extends BaseJSONValue {

    static final JSONHash EMPTY = new JSONHash();

    protected final Map<String, JSONValue> map = new HashMap<String, JSONValue>();

    protected JSONHash() {
    }

    public String asString() {
      return toString();
    }

    public boolean isHash() {
      return true;
    }

    public JSONHash asHash() {
      return this;
    }

    public Map<String, JSONValue> hash() {
      return Collections.unmodifiableMap(map);
    }

    /**
     * A missing key gives JSONNull.NULL instead of null, so results can be chained.
     */
    public JSONValue get(String key) {
      if (map.containsKey(key))
        return map.get(key);
      else
        return JSONNull.NULL;
    }

    public int size() {
      return map.size();
    }

    /**
     * Writes each pair followed by a comma and then drops the last comma. Pairs come in HashMap
     * order, not input order: a:1 and b:2 print as {"a":"1","b":"2"} in either order.
     */
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      boolean delimiter = false;

      if (!map.isEmpty()) {
        for (Map.Entry<String, JSONValue> entry : map.entrySet()) {
          buf.append(delimitJson(entry.getKey())).append(':')
              .append(entry.getValue()).append(',');
          delimiter = true;
        }
      }

      if (delimiter)
        buf.deleteCharAt(buf.length() - 1);

      buf.append('}');
      return buf.toString();
    }

    protected void put(String key, JSONValue val) {
      map.put(key, val);
    }
  }

  static class JSONArray extends BaseJSONValue {

    static final JSONArray EMPTY = new JSONArray();

    protected final List<JSONValue> list = new ArrayList<JSONValue>();

    protected JSONArray() {
    }

    public String asString() {
      return toString();
    }

    public boolean isArray() {
      return true;
    }

    public JSONArray asArray() {
      return this;
    }

    public List<JSONValue> values() {
      return Collections.unmodifiableList(list);
    }

    /**
     * Unlike JSONHash.get, an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public JSONValue get(int index) {
      return list.get(index);
    }

    public int size() {
      return list.size();
    }

    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append('[');
      boolean delimiter = false;

      if (!list.isEmpty()) {
        for (JSONValue value : list) {
          buf.append(value).append(',');
          delimiter = true;
        }
      }

      if (delimiter)
        buf.deleteCharAt(buf.length() - 1);

      buf.append(']');
      return buf.toString();
    }

    protected void add(JSONValue val) {
      list.add(val);
    }
  }
}
