/*
 * Represents one row of a named server table as local state: field values, pending delete
 * operations, lazily resolved pointers, the object id and server timestamps. put() checks and
 * stores values, and wraps dates, JSON and some typed values in "__type" objects. toJsonObject()
 * turns that state into {"data": {...}, "c": className}. A save first saves every BmobObject held
 * as a field value, then sends a create or an update depending on whether an id is held.
 * applyServerData() decodes server or cache JSON back into typed fields. Static synchronized
 * helpers read and write JSON cache files in the Bmob directory; the "_User" class uses them to
 * keep the current user.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BmobObject {

   private static final DateFormat dateFormat = SdkUtils.createDateFormat();
   /**
    * Table name. It is sent as the "c" parameter and checked against the name rule at save time;
    * "_User" is exempt from that rule and selects BmobUser when loading.
    */
   private String className;
   private String createdAt;
   /**
    * Pending per-field operations (DeleteCommand from remove). They are encoded after the values
    * in toJsonObject and cleared after each save.
    */
   private HashMap<String, FieldOperation> fieldOps;
   /**
    * Current field values, either as put() stored them (often "__type" wrappers) or as
    * applyServerData decoded them (typed objects).
    */
   private HashMap<String, Object> fieldValues;
   /**
    * Field name to (class name, object id) pairs. get() resolves them on first access and moves
    * the result into fieldValues.
    */
   private HashMap<String, StringPair> lazyPointers;
   /**
    * Null until the server assigns one. It decides create versus update and whether "_id" is sent.
    */
   private String objectId;
   private String updatedAt;

   /**
    * The maps start empty. The class name is not checked here, only in buildSaveRequest.
    */
   public BmobObject(String className) {
      this.className = className;
      this.fieldOps = new HashMap<>();
      this.fieldValues = new HashMap<>();
      this.lazyPointers = new HashMap<>();
   }

   /**
    * Compiles the pattern on every call; matches() requires the whole text to match.
    */
   private boolean matchesRegex(String regex, String text) {
      return Pattern.compile(regex).matcher(text).matches();
   }

   /**
    * A letter followed by start..end word characters. With (1, 17) the name has 2 to 18
    * characters, so "a1" passes while "a" and "1a" fail.
    */
   private boolean isValidName(String name, int start, int end) {
      return matchesRegex("^[a-zA-Z]\\w{" + start + "," + end + "}$", name);
   }

   /**
    * "_User" rows must come back as the BmobUser type; every other class name gets a plain
    * BmobObject.
    */
   static BmobObject createInstance(String className) {
      return className.equals("_User")?new BmobUser():new BmobObject(className);
   }

   /**
    * Returns null when the file is absent, cannot be read or does not parse as a JSON object. It
    * is synchronized on the class, as writeCacheFile is, so the two never run at once in this
    * process.
    */
   static synchronized JSONObject readCacheFile(Context context, String cacheFilename) {
      JSONObject jsonObject = null;
      File file = new File(Bmob.getBmobDir(), cacheFilename);
      if(file.exists()) {
         String content;
         try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The buffer is sized from the file length so that readFully loads the whole file in
            // one call.
            byte[] bytes = new byte[(int)raf.length()];
            raf.readFully(bytes);
            content = new String(bytes, "UTF-8");
         } catch (IOException e) {
            return jsonObject;
         }

         JSONTokener tokener = new JSONTokener(content);

         try {
            // A parse failure falls through to the null return below.
            return new JSONObject(tokener);
         } catch (JSONException e) {
            ;
         }
      }

      return jsonObject;
   }

   /**
    * Replaces the whole file with the JSON text in UTF-8. Write errors are swallowed, so the
    * caller gets no signal.
    */
   static synchronized void writeCacheFile(Context ctx, String cacheFilename, JSONObject json) {
      File file = new File(Bmob.getBmobDir(), cacheFilename);

      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(json.toString().getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
         ;
      } catch (IOException e) {
         ;
      }
   }

   public String getUpdatedAt() {
      return this.updatedAt;
   }

   public String getCreatedAt() {
      return this.createdAt;
   }

   public String getObjectId() {
      return this.objectId;
   }

   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }

   /**
    * Null until the object has an id; afterwards the pair is (className, objectId).
    */
   StringPair getPointer() {
      return this.objectId == null?null:new StringPair(this.className, this.objectId);
   }

   /**
    * "create" and "user_signup" count as first saves, so applyServerData also copies createdAt
    * into updatedAt. Pending operations are dropped because the server now holds them.
    */
   protected void handleSaveResult(String type, JSONObject json) {
      this.applyServerData(json, type.equals("create") || type.equals("user_signup"));
      this.fieldOps = new HashMap<>();
   }

   /**
    * Needs an id and throws BmobException 999 without one. The request's response is not read.
    */
   protected void delete(boolean synchronously) throws BmobException {
      if(this.objectId == null) {
         throw new BmobException(999, "Delete the target _id is empty.");
      } else {
         this.buildDeleteRequest().send();

      }
   }

   /**
    * Runs on the calling thread.
    */
   public void delete() throws BmobException {
      this.delete(true);
   }

   /**
    * Runs the same delete inside a BmobAsyncTask; the callback is handed to the task's
    * constructor.
    */
   public void deleteInBackground(final DeleteCallback callback) {
      BmobAsyncTask.runTask(new BmobAsyncTask<Void>(callback) {
         @Override
         public Void compute() throws BmobException {
            return this.doDelete();
         }

         public Void doDelete() throws BmobException {
            BmobObject.this.delete(false);
            return null;
         }
      });
   }

   public void deleteInBackground() {
      this.deleteInBackground(null);
   }

   /**
    * Action "delete" with params c = className and data = {"_id": objectId}. A JSONException while
    * building the data is rethrown unchecked.
    */
   BmobRequest buildDeleteRequest() throws BmobException {
      BmobRequest request = new BmobRequest("delete");
      request.enableRandomDelay();
      request.putParam("c", this.className);
      JSONObject deletedata = new JSONObject();

      try {
         deletedata.put("_id", this.objectId);
      } catch (JSONException e) {
         throw new RuntimeException(e.getMessage());
      }

      request.putParam("data", deletedata);
      return request;
   }

   /**
    * Serializes this object and picks create or update; it throws BmobException 999 for a badly
    * formed class name.
    */
   BmobRequest buildSaveRequest() throws BmobException {
      Iterator<Object> values = this.fieldValues.values().iterator();

      // related objects are saved first
      while(values.hasNext()) {
         Object value = values.next();
         if(value instanceof BmobObject) {
            BmobObject child = (BmobObject)value;
            // Each child is saved synchronously so that it has an id before toJsonObject replaces
            // it with that id. This runs before the name check below, so children are saved even
            // when this object then fails.
            child.save();
         }
      }

      JSONObject json = this.toJsonObject(false, false);
      // Example: a new object has no id, so the action is "create"; after a save sets objectId,
      // the next save sends "update" and includes "_id" in the data.
      String method = this.objectId == null?"create":"update";
      BmobRequest request = new BmobRequest(method);
      request.enableRandomDelay();
      if(!this.isValidName(this.className, 1, 17) && !"_User".equals(this.className)) {
         throw new BmobException(999, "BmobObject Object names(database table name) format is not correct.");
      } else {
         request.putParam("c", this.className);
         try {
            // Only the inner "data" object is sent; the class goes separately as "c".
            request.putParam("data", json.getJSONObject("data"));
            return request;
         } catch (JSONException e) {
            throw new RuntimeException("could not decode data");
         }
      }
   }

   /**
    * Sends the save request and reads back the id and creation time. The flag is not read.
    */
   protected void save(boolean synchronously) throws BmobException {
      BmobRequest request = this.buildSaveRequest();
      if(request != null) {
         // The response is used as a JSON object whose "data" holds "_id" and "createdAt".
         JSONObject json = (JSONObject)request.send();
         // Pending operations are cleared right after sending, before the response is parsed.
         this.fieldOps = new HashMap<>();

         try {
            JSONObject jsonObject = json.getJSONObject("data");
            // A key missing from the response keeps the value already held.
            this.objectId = jsonObject.optString("_id", this.objectId);
            this.createdAt = jsonObject.optString("createdAt", this.createdAt);
            // After an update of a "_User" row, the "currentUser" cache file is rewritten with the
            // new state.
            if("update".equals(request.action) && "_User".equals(request.params.getString("c"))) {
               this.saveToCache(Bmob.applicationContext, "currentUser");
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Runs on the calling thread, including the saves of any child objects.
    */
   public void save() throws BmobException {
      this.save(true);
   }

   /**
    * Runs save(false) inside a BmobAsyncTask that is given the callback.
    */
   public void saveInBackground(final SaveCallback callback) {
      BmobAsyncTask.runTask(new BmobAsyncTask<Void>(callback) {
         @Override
         public Void compute() throws BmobException {
            return this.doSave();
         }

         public Void doSave() throws BmobException {
            BmobObject.this.save(false);
            return null;
         }

      });
   }

   public void saveInBackground() {
      this.saveInBackground(null);
   }

   /**
    * Writes {"data": {...}, "c": className}, the shape that loadFromCache reads back through the
    * "c" key and applyServerData.
    */
   void saveToCache(Context context, String path) {
      JSONObject json = this.toJsonObject(true, true);
      writeCacheFile(context, path, json);
   }

   /**
    * Accepts top-level "_id", "createdAt", "updatedAt", "pointers" and "data". The first
    * JSONException ends decoding silently, and keys handled before it keep their new values.
    */
   void applyServerData(JSONObject json, boolean fromSave) {
      try {
         // A top-level "_id" sets the id only when none is held, whereas "_id" inside "data"
         // always overwrites it.
         if(json.has("_id") && this.objectId == null) {
            this.objectId = json.getString("_id");
         }

         if(json.has("createdAt")) {
            String created = json.getString("createdAt");
            if(created != null) {
               this.createdAt = created;
            }
         }

         if(json.has("updatedAt")) {
            String updated = json.getString("updatedAt");
            if(updated != null) {
               this.updatedAt = updated;
            }
         }

         if(json.has("pointers")) {
            JSONObject pointers = json.getJSONObject("pointers");
            Iterator<String> pointerKeys = pointers.keys();

            // Each key under "pointers" loses its stored value; lazyPointers is not filled here.
            while(pointerKeys.hasNext()) {
               String key = pointerKeys.next();
               this.fieldValues.remove(key);
            }
         }

         if(json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            Iterator<String> keys = data.keys();

            while(keys.hasNext()) {
               String key = keys.next();
               if(key.equals("_id")) {
                  this.objectId = data.getString(key);
                  continue;
               }
               if(key.equals("createdAt")) {
                  this.createdAt = data.getString(key);
                  // On a first save the row has just been created, so its update time is set equal
                  // to its creation time.
                  if(fromSave) {
                     this.updatedAt = this.createdAt;
                  }
                  continue;
               }
               if(key.equals("updatedAt")) {
                  this.updatedAt = data.getString(key);
                  continue;
               }
               // These keys describe the object itself, not a field.
               if(key.equals("__type") || key.equals("className")) {
                  continue;
               }

               // The old value is removed first, so a wrapper with an unrecognised "__type" leaves
               // the field absent.
               this.fieldValues.remove(key);
               Object rawField = data.get(key);
               if(rawField instanceof JSONObject) {
                  JSONObject jsonField = (JSONObject)rawField;
                  // A nested object without "__type" throws here and stops decoding of all
                  // remaining keys.
                  String fieldType = jsonField.getString("__type");
                  if("GeoPoint".equals(fieldType)) {
                     double latitude = jsonField.getDouble("latitude");
                     double longitude = jsonField.getDouble("longitude");
                     BmobGeoPoint point = new BmobGeoPoint(latitude, longitude);
                     this.fieldValues.put(key, point);
                  } else if("File".equals(fieldType)) {
                     BmobFile bmobfile = new BmobFile();
                     bmobfile.setName(jsonField.getString("filename"));
                     bmobfile.setGroup(jsonField.getString("group"));
                     bmobfile.setUrl(jsonField.getString("url"));
                     this.fieldValues.put(key, bmobfile);
                  } else if("Date".equals(fieldType)) {
                     // Dates are kept as their ISO string, so getString returns them.
                     this.fieldValues.put(key, jsonField.getString("iso"));
                  } else if("Objects".equals(fieldType)) {
                     // Unwraps to the inner object, which encodeFieldValue wraps again when the
                     // object is next saved.
                     this.fieldValues.put(key, jsonField.getJSONObject("obj"));
                  } else if("Arrays".equals(fieldType)) {
                     this.fieldValues.put(key, jsonField.getJSONArray("arr"));
                  }
               } else {
                  // Any StringPair result is dropped, and a null result stores the raw value
                  // instead.
                  Object field = Bmob.decodeValue(rawField);
                  if(field != null) {
                     if(!(field instanceof StringPair)) {
                        this.fieldValues.put(key, field);
                     }
                  } else {
                     this.fieldValues.put(key, rawField);
                  }
               }
            }
         }
      } catch (JSONException e) {
         ;
      }

   }

   /**
    * Returns null when the file is missing or unreadable, or has no "c" key. fromSave is false, so
    * updatedAt comes only from the cached data.
    */
   static BmobObject loadFromCache(Context context, String cachePath) {
      BmobObject result = null;
      JSONObject json = readCacheFile(context, cachePath);
      if(json != null) {
         try {
            result = createInstance(json.getString("c"));
            result.applyServerData(json, false);
         } catch (JSONException e) {
            ;
         }
      }

      return result;
   }

   /**
    * Checks are made in order: name not null, name rule (2 to 18 characters, leading letter),
    * value not null, then an allowed type. JSONObject.NULL is accepted as a value, but Java null
    * is not.
    */
   public void put(String field, Object value) {
      if(field == null) {
         throw new IllegalArgumentException(" The field name can not be empty.");
      } else if(!this.isValidName(field, 1, 17)) {
         throw new IllegalArgumentException(field + " The field name format is incorrect.");
      } else if(value == null) {
         throw new IllegalArgumentException(" The field value can not be empty.");
      } else if(!(value instanceof JSONObject) && !(value instanceof JSONArray) && !(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean) && value != JSONObject.NULL && !(value instanceof BmobObject) && !(value instanceof BmobGeoPoint) && !(value instanceof BmobFile) && !(value instanceof Date) && !(value instanceof byte[])) {
         throw new IllegalArgumentException(" Invalid value type: " + value.getClass().toString());
      } else {
         // A pending delete for the field is dropped so that a put after remove sets the value
         // rather than deleting it.
         if(this.fieldOps.containsKey(field) && this.fieldOps.get(field) instanceof DeleteCommand) {
            this.fieldOps.remove(field);
         }

         JSONObject tempJsonObj;
         if(value instanceof String) {
            this.fieldValues.put(field, value.toString());
         } else if(value instanceof BmobGeoPoint) {
            BmobGeoPoint point = (BmobGeoPoint)value;
            tempJsonObj = new JSONObject();

            try {
               tempJsonObj.put("__type", "GeoPoint");
               tempJsonObj.put("latitude", point.getLatitude());
               tempJsonObj.put("longitude", point.getLongitude());
               // An existing BmobGeoPoint is updated in place; otherwise a JSON wrapper is stored,
               // not the passed point itself.
               if(this.fieldValues.get(field) instanceof BmobGeoPoint) {
                  ((BmobGeoPoint)this.fieldValues.get(field)).setLatitude(point.getLatitude());
                  ((BmobGeoPoint)this.fieldValues.get(field)).setLongitude(point.getLongitude());
               } else {
                  this.fieldValues.put(field, tempJsonObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else if(value instanceof BmobFile) {
            BmobFile bmobfile = (BmobFile)value;
            String name = bmobfile.getName();
            String group = bmobfile.getGroup();
            String url = bmobfile.getUrl();
            // All three of name, group and url are required; any null throws before anything is
            // stored.
            if(name == null || group == null || url == null) {
               throw new IllegalArgumentException(" Invalid file type: Bmobfilename is null ");
            }

            tempJsonObj = new JSONObject();

            try {
               tempJsonObj.put("__type", "File");
               tempJsonObj.put("filename", name);
               tempJsonObj.put("group", group);
               tempJsonObj.put("url", url);
               if(this.fieldValues.get(field) instanceof BmobFile) {
                  ((BmobFile)this.fieldValues.get(field)).setName(name);
                  ((BmobFile)this.fieldValues.get(field)).setGroup(group);
                  ((BmobFile)this.fieldValues.get(field)).setUrl(url);
               } else {
                  this.fieldValues.put(field, tempJsonObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else if(value instanceof Date) {
            tempJsonObj = new JSONObject();

            try {
               tempJsonObj.put("__type", "Date");
               tempJsonObj.put("iso", Bmob.formatDate((Date)value));
               // A Date wrapper already in the field has its "iso" key replaced.
               if(this.fieldValues.get(field) instanceof JSONObject && "Date".equals(((JSONObject)this.fieldValues.get(field)).optString("__type"))) {
                  ((JSONObject)this.fieldValues.get(field)).put("iso", Bmob.formatDate((Date)value));
               } else {
                  this.fieldValues.put(field, tempJsonObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else if(value instanceof JSONObject) {
            tempJsonObj = new JSONObject();

            try {
               tempJsonObj.put("__type", "Objects");
               tempJsonObj.put("obj", value);
               // An existing "Objects" wrapper gets its "obj" key replaced; otherwise a new
               // wrapper is stored.
               if(this.fieldValues.get(field) instanceof JSONObject && "Objects".equals(((JSONObject)this.fieldValues.get(field)).optString("__type"))) {
                  ((JSONObject)this.fieldValues.get(field)).put("obj", value);
               } else {
                  this.fieldValues.put(field, tempJsonObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else if(value instanceof JSONArray) {
            tempJsonObj = new JSONObject();

            try {
               tempJsonObj.put("__type", "Arrays");
               tempJsonObj.put("arr", value);
               // Example: the first put of an array on a new field stores {"__type": "Arrays",
               // "arr": [...]}, while a later put on that field (whatever it holds) stores the raw
               // array.
               if(this.fieldValues.containsKey(field)) {
                  this.fieldValues.put(field, value);
               } else {
                  this.fieldValues.put(field, tempJsonObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else if(value instanceof BmobObject) {
            // The object itself is stored, so that a save saves it first; its id is sent.
            this.fieldValues.put(field, value);
         } else {
            // Numbers, booleans, JSONObject.NULL and byte[] are stored unchanged; e.g.
            // put("score", 5) stores 5.
            this.fieldValues.put(field, value);
         }

      }
   }

   /**
    * Turns raw typed values into "__type" wrappers for objects that already have an id. A
    * JSONObject is wrapped only if it has no "__type", so wrappers stored by put pass through
    * unchanged; e.g. [1,2] becomes {"__type": "Arrays", "arr": [1,2]}.
    */
   private Object encodeFieldValue(Object value) {
      JSONObject tempJsonObj = new JSONObject();
      Object object;
      if(value instanceof BmobGeoPoint) {
         BmobGeoPoint point = (BmobGeoPoint)value;

         try {
            tempJsonObj.put("__type", "GeoPoint");
            tempJsonObj.put("latitude", point.getLatitude());
            tempJsonObj.put("longitude", point.getLongitude());
         } catch (JSONException e) {
            e.printStackTrace();
         }

         object = tempJsonObj;
      } else if(value instanceof BmobFile) {
         BmobFile bmobfile = (BmobFile)value;
         String name = bmobfile.getName();
         String group = bmobfile.getGroup();
         String url = bmobfile.getUrl();
         if(name == null || group == null || url == null) {
            throw new IllegalArgumentException(" Invalid file type: Bmobfilename is null ");
         }

         try {
            tempJsonObj.put("__type", "File");
            tempJsonObj.put("filename", name);
            tempJsonObj.put("group", group);
            tempJsonObj.put("url", url);
         } catch (JSONException e) {
            e.printStackTrace();
         }

         object = tempJsonObj;
      } else if(value instanceof Date) {
         try {
            tempJsonObj.put("__type", "Date");
            tempJsonObj.put("iso", Bmob.formatDate((Date)value));
         } catch (JSONException e) {
            e.printStackTrace();
         }

         object = tempJsonObj;
      } else if(value instanceof JSONObject && !((JSONObject)value).has("__type")) {
         try {
            tempJsonObj.put("__type", "Objects");
            tempJsonObj.put("obj", value);
         } catch (JSONException e) {
            e.printStackTrace();
         }

         object = tempJsonObj;
      } else if(value instanceof JSONArray) {
         try {
            tempJsonObj.put("__type", "Arrays");
            tempJsonObj.put("arr", value);
         } catch (JSONException e) {
            e.printStackTrace();
         }

         object = tempJsonObj;
      } else {
         object = value;
      }

      return object;
   }

   /**
    * Builds {"data": {fields, ops, "_id"?}, "c": className}; the two flags are not read. A
    * JSONException becomes an unchecked exception.
    */
   JSONObject toJsonObject(boolean includeDirty, boolean includePointers) {
      JSONObject json = new JSONObject();
      JSONObject fields = new JSONObject();

      try {
         Iterator<String> keys = this.fieldValues.keySet().iterator();

         String field;
         Object value;
         while(keys.hasNext()) {
            field = keys.next();
            value = this.fieldValues.get(field);
            if(value instanceof BmobObject) {
               // A child object is sent as its id; a child with no id puts null, which org.json
               // treats as removing the key.
               value = ((BmobObject)value).getObjectId();
            }
            // Unsaved objects send values exactly as put() stored them. Saved objects go through
            // encodeFieldValue, which wraps a JSONObject as "Objects" unless it already carries a
            // __type.
            if(this.objectId != null) {
               fields.put(field, this.encodeFieldValue(value));
            } else {
               fields.put(field, value);
            }
         }
         Iterator<String> opKeys = this.fieldOps.keySet().iterator();

         // Operations are written after the values, so an operation replaces a value stored under
         // the same key.
         while(opKeys.hasNext()) {
            String opField = opKeys.next();
            value = Bmob.encodeValue(this.fieldOps.get(opField));
            fields.put(opField, value);
         }

         if(this.objectId != null) {
            fields.put("_id", this.objectId);
         }

         json.put("data", fields);
         json.put("c", this.className);
      } catch (JSONException e) {
         throw new RuntimeException("could not serialize object to JSON");
      }

      return json;
   }

   /**
    * A DeleteCommand is recorded only if the field has a value or a pointer; an unknown field
    * changes nothing. When both exist, only the value is dropped and the pointer stays.
    */
   public void remove(String field) {
      Object value = this.fieldValues.get(field);
      StringPair pointer = this.lazyPointers.get(field);
      if(value != null || pointer != null) {
         this.fieldOps.put(field, new DeleteCommand());
      }

      if(value != null) {
         this.fieldValues.remove(field);
      } else if(pointer != null) {
         this.lazyPointers.remove(field);
      }

   }

   /**
    * Returns null for an unknown field. A lazy pointer is fetched once with BmobQuery, cached in
    * fieldValues and then forgotten; a NullPointerException during that lookup becomes
    * BmobException 999.
    */
   public Object get(String field) throws BmobException {
      Object object = null;
      if(this.fieldValues.containsKey(field)) {
         object = this.fieldValues.get(field);
      } else {
         try {
            StringPair pointer = this.lazyPointers.get(field);
            if(pointer == null) {
               return object;
            }
            BmobQuery bmobQuery = new BmobQuery(pointer.first);
            object = bmobQuery.get(pointer.second);
            this.fieldValues.put(field, object);
            this.lazyPointers.remove(field);
         } catch (NullPointerException e) {
            throw new BmobException(999, " No specified data columns: " + field);
         }
      }

      return object;
   }

   /**
    * Returns null when the field is absent or does not hold a Number.
    */
   public Number getNumber(String field) {
      Object value;
      if(!this.fieldValues.containsKey(field)) {
         value = null;
      } else {
         value = this.fieldValues.get(field);
         if(!(value instanceof Number)) {
            value = null;
         }
      }

      return (Number)value;
   }

   /**
    * 0 for absent or non-numeric fields; intValue truncates, so 3.7 gives 3.
    */
   public int getInt(String field) {
      Number number = this.getNumber(field);
      return number == null?0:number.intValue();
   }

   /**
    * Returns null for non-strings, including Date wrappers stored by put; server-decoded dates are
    * strings and are returned.
    */
   public String getString(String field) {
      Object value;
      if(!this.fieldValues.containsKey(field)) {
         value = null;
      } else {
         value = this.fieldValues.get(field);
         if(!(value instanceof String)) {
            value = null;
         }
      }

      return (String)value;
   }

   /**
    * False both when the field is absent and when it holds a non-Boolean value.
    */
   public boolean getBoolean(String field) {
      boolean result;
      if(!this.fieldValues.containsKey(field)) {
         result = false;
      } else {
         Object value = this.fieldValues.get(field);
         result = value instanceof Boolean && ((Boolean)value).booleanValue();
      }

      return result;
   }

   /**
    * Goes through get(), so lazy pointers are resolved, which may run a query.
    */
   public BmobObject getBmobObject(String field) throws BmobException {
      Object value = this.get(field);
      if(!(value instanceof BmobObject)) {
         value = null;
      }

      return (BmobObject)value;
   }

   /**
    * put() on a new field stores a JSON wrapper, so this returns null until server data has been
    * decoded into a BmobGeoPoint.
    */
   public BmobGeoPoint getBmobGeoPoint(String field) throws BmobException {
      Object value = this.get(field);
      if(!(value instanceof BmobGeoPoint)) {
         value = null;
      }

      return (BmobGeoPoint)value;
   }

   /**
    * A first put of an array stores a wrapper object, so this returns null for that field;
    * getJSONObject then returns the wrapper.
    */
   public JSONArray getJSONArray(String field) throws BmobException {
      Object value;
      if((value = this.get(field)) instanceof JSONArray) {
         value = (JSONArray)value;
      } else {
         value = null;
      }

      return (JSONArray)value;
   }

   /**
    * Returns any JSONObject, including "__type" wrappers stored by put for dates, objects, geo
    * points and files.
    */
   public JSONObject getJSONObject(String field) throws BmobException {
      Object value;
      if((value = this.get(field)) instanceof JSONObject) {
         value = (JSONObject)value;
      } else {
         value = null;
      }

      return (JSONObject)value;
   }

   /**
    * As with geo points, a file set by put on a new field is a wrapper, so this returns null until
    * the field is decoded from server data.
    */
   public BmobFile getBmobFile(String field) throws BmobException {
      Object value;
      if((value = this.get(field)) instanceof BmobFile) {
         value = (BmobFile)value;
      } else {
         value = null;
      }

      return (BmobFile)value;
   }

}
