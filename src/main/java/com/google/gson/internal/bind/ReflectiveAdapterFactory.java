/*
 * Builds a JSON type adapter for ordinary class types by reflecting over their fields. create asks
 * the ConstructorConstructor for a way to make empty instances and asks getBoundFields for a
 * name-to-field map. getBoundFields walks from the requested class up through its superclasses,
 * and turns each field the Excluder keeps into one BoundField per JSON name. ObjectAdapter then
 * uses that map. On read it builds the instance first and fills fields by name; on write it emits
 * each field that shouldWrite allows, in map order.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.reflect.ReflectionAccessor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveAdapterFactory implements TypeAdapterFactory {
  public final ConstructorConstructor constructorConstructor;
  public final FieldNamingStrategy fieldNamingPolicy;
  public final Excluder excluder;
  public final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;
  /**
   * Used by getBoundFields to open each kept field for reflective get and set, which lets the
   * adapter reach private fields.
   */
  public final ReflectionAccessor reflectionAccessor = ReflectionAccessor.getInstance();

  public ReflectiveAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy,
                                  Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
    this.constructorConstructor = constructorConstructor;
    this.fieldNamingPolicy = fieldNamingPolicy;
    this.excluder = excluder;
    this.jsonAdapterFactory = jsonAdapterFactory;
  }

  public boolean includeField(Field f, boolean serialize) {
    return includeField(f, serialize, excluder);
  }

  // Returns true when neither the field's type nor the field itself is excluded.
  public static boolean includeField(Field f, boolean serialize, Excluder excluder) {
    return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
  }

  public final List<String> getFieldNames(Field f) {
    SerializedName serializedName = f.getAnnotation(SerializedName.class);
    if (serializedName == null) {
      String name = fieldNamingPolicy.translateName(f);
      return Collections.singletonList(name);
    }

    String serializedValue = serializedName.value();
    String[] alternates = serializedName.alternate();
    if (alternates.length == 0) {
      return Collections.singletonList(serializedValue);
    }

    List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
    fieldNames.add(serializedValue);
    for (String alternate : alternates) {
      fieldNames.add(alternate);
    }
    return fieldNames;
  }

  @Override
  public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();

    // Primitive classes such as int.class are not assignable to Object, so this factory declines
    // them.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    ObjectConstructor<T> constructor = constructorConstructor.get(type);
    return new ObjectAdapter<>(constructor, getBoundFields(gson, type, raw));
  }

  public final BoundField createBoundField(
          final Gson context, final Field field, final String name,
          final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());
    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
    TypeAdapter<?> mapped = null;
    if (annotation != null) {
      // The @JsonAdapter annotation can still yield null here, and the code then falls back to the
      // Gson-wide adapter for the field type.
      mapped = jsonAdapterFactory.getTypeAdapter(constructorConstructor, context, fieldType, annotation);
    }
    final boolean jsonAdapterPresent = mapped != null;
    if (mapped == null) mapped = context.getAdapter(fieldType);

    final TypeAdapter<?> typeAdapter = mapped;
    return new BoundField(name, serialize, deserialize) {
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override public void writeField(JsonWriter writer, Object value)
              throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        // An adapter from @JsonAdapter is used as is. Otherwise a new wrapper is built on each
        // write, holding the field's adapter and the field's declared type.
        TypeAdapter t = jsonAdapterPresent ? typeAdapter
                : new TypeAdapterRuntimeTypeWrapper(context, typeAdapter, fieldType.getType());
        t.write(writer, fieldValue);
      }
      @Override public void readField(JsonReader reader, Object value)
              throws IOException, IllegalAccessException {
        Object fieldValue = typeAdapter.read(reader);
        // A JSON null for a primitive field is not stored, so the field keeps the value the
        // constructor gave it. Storing null into a primitive field through reflection would throw.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean shouldWrite(Object value) throws IOException, IllegalAccessException {
        // Alternate names are built with serialize false, so their map entries never produce
        // output.
        if (!serialized) return false;
        return field.get(value) != value; // skip fields that refer back to the object itself
      }
    };
  }

  public final Map<String, BoundField> getBoundFields(
          Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, BoundField> result = new LinkedHashMap<>();
    // Interfaces get an empty map, so reads skip every member and writes emit an empty object.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();

      for (Field field : fields) {
        boolean serialize = includeField(field, true);
        boolean deserialize = includeField(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        reflectionAccessor.makeAccessible(field);
        // Resolves type variables against the requested type. For class Box<T> { T v; } read as
        // Box<String>, the field v resolves to String.
        Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
        List<String> fieldNames = getFieldNames(field);
        BoundField previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Only the primary name is written; alternates are accepted on read only.
          if (i != 0) serialize = false;
          BoundField boundField = createBoundField(context, field, name,
                  TypeToken.get(fieldType), serialize, deserialize);
          BoundField replaced = result.put(name, boundField);
          // Records only the first entry that a name displaced. Any clash fails the whole class,
          // whether it comes from a subclass field already registered or from a field repeating
          // one of its own names.
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
                  + " declares multiple JSON fields named " + previous.jsonName);
        }
      }
      // Resolves the superclass against the current type, so type arguments carry upward, e.g. Sub
      // extends Box<String> gives Box<String>.
      type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }

  public abstract static class BoundField {
    public final String jsonName;

    public final boolean serialized;
    public final boolean deserialized;

    public BoundField(String jsonName, boolean serialized, boolean deserialized) {
      this.jsonName = jsonName;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }

    public abstract boolean shouldWrite(Object value) throws IOException, IllegalAccessException;
    public abstract void writeField(JsonWriter writer, Object value)
            throws IOException, IllegalAccessException;
    public abstract void readField(JsonReader reader, Object value)
            throws IOException, IllegalAccessException;
  }

  public static final class ObjectAdapter<T> extends TypeAdapter<T> {
    public final ObjectConstructor<T> constructor;
    public final Map<String, BoundField> boundFields;

    public ObjectAdapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }

    /**
     * A JSON null returns null without constructing an instance.
     */
    @Override public T read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      T instance = constructor.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          BoundField field = boundFields.get(name);
          // Unknown names and names whose field is not deserialized have their value skipped, so
          // extra input members are ignored.
          if (field == null || !field.deserialized) {
            in.skipValue();
          } else {
            field.readField(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // Reader state errors, such as an unexpected token, surface as a JSON syntax error. Fields
        // were made accessible in getBoundFields, so an access failure is treated as impossible.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }

    @Override public void write(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        // Order follows LinkedHashMap insertion: subclass fields first, then superclass fields,
        // each class in getDeclaredFields order.
        for (BoundField boundField : boundFields.values()) {
          if (boundField.shouldWrite(value)) {
            out.name(boundField.jsonName);
            boundField.writeField(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
