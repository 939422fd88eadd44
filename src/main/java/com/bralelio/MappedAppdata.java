package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Maps MappedEntity objects to and from this collection's EntityDict records, using each entity's
 * getMapping() list of Java and persisted field names.
 */
public class MappedAppdata {

    private final String collectionName;
    private final KCSClient client;

    private final EntityCollection collDelegate;

    /**
     * Adapts a raw EntityDict callback to one that receives the caller's mapped entity.
     */
    private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict>{

        private final ScalarCallback<T> callback;
        private final MappedEntity mc;

        private DefaultScalarCallback(MappedEntity mc, ScalarCallback<T> callback) {
            this.mc = mc;
            this.callback = callback;
        }

        @Override
        public void onFailure(Throwable t) {
            this.callback.onFailure(t);
        }
        
        /**
         * The result is written into the caller's mc, and mc itself is handed on, cast unchecked
         * to T. A T that mc's class does not satisfy fails only where the caller uses the value.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(EntityDict t) {
            // An exception thrown by the caller's own onSuccess is also caught here and reported
            // to onFailure as a BralelioException holding only the class and message.
            try {
                fromEntityDict(t, mc);
                this.callback.onSuccess((T) mc);
            } catch (Throwable e) {
                this.callback.onFailure(new BralelioException("mapping error: "+ e.getClass() +" "+ e.getMessage()));
            }
        }
    }

    /**
     * Creates one new clazz instance per returned dict, so clazz needs an accessible no-argument
     * constructor. A null result delivers an empty list. Any failure while mapping discards the
     * whole list and goes to onFailure, as does an exception thrown by the delegate's onSuccess.
     */
    private final class DefaultCollectionCallback extends ListCallback<EntityDict>{

        private final Class<? extends MappedEntity> clazz;
        // Raw, so the mapped list can be handed on whatever entity class the caller's callback names.
        @SuppressWarnings("rawtypes")
        private final ListCallback delegate;

        public DefaultCollectionCallback(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> delegate) {
            this.delegate = delegate;
            this.clazz = clazz;
        }

        @Override
        public void onFailure(Throwable e) {
            this.delegate.onFailure(e);
        }

        @Override
        public void onSuccess(List<EntityDict> result) {
            List<MappedEntity> mappedList = new ArrayList<MappedEntity>();
            try{
                if(null != result){
                   for (EntityDict entityDict : result) {
                        MappedEntity mc = clazz.newInstance();
                        fromEntityDict(entityDict, mc);
                        mappedList.add(mc);
                    }
                   
                }
                this.delegate.onSuccess(mappedList);
            } catch (MappingException e) {
                this.delegate.onFailure(e);
            } catch (Exception e) {
                this.delegate.onFailure(e);
            }
        }
    }

    /**
     * Constructs and initializes an instance using the given {@link KCSClient}.
     * @param client the client to use for requests
     * @param collection the name of the collection to operate on. Should not be null or empty string
     */
    public MappedAppdata(KCSClient client, String collection){
        this(client, collection, new EntityCollection(client, collection));
    }

    /**
     * Lets a caller supply the EntityCollection used for filters, queries and listing. delete,
     * findBy, load and save still build their own EntityDict from client and collection.
     */
    MappedAppdata(KCSClient client, String collection, EntityCollection delegate){
        this.collectionName = collection;
        this.client = client;
        this.collDelegate = delegate;
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching attribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param fieldValue a boolean value
     */
    public void addFilterCriteria(String anAttribute, String op, boolean fieldValue){
        // Criteria are handed to collDelegate, so they affect all and fetch but not delete,
        // findBy, load or save.
        this.collDelegate.addFilterCriteria(anAttribute, op, fieldValue);
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching attribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param fieldValue a char value
     */
    public void addFilterCriteria(String anAttribute, String op, char fieldValue){
        this.collDelegate.addFilterCriteria(anAttribute, op, fieldValue);
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching anAttribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param someValue a Date used for comparison
     */
    public void addFilterCriteria(String anAttribute, String op, Date someValue){
        this.collDelegate.addFilterCriteria(anAttribute, op, someValue);
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching anAttribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param someValue a double used for comparison
     */
    public void addFilterCriteria(String anAttribute, String op, double someValue) {
        this.collDelegate.addFilterCriteria(anAttribute, op, someValue);
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching anAttribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param someValue an int used for comparison
     */
    public void addFilterCriteria(String anAttribute, String op, int someValue){
        this.collDelegate.addFilterCriteria(anAttribute, op, someValue);
    }

    /**
     * Instructs the MappedAppdata object to add a filter criteria in the service request by matching anAttribute to the value
     * @param anAttribute the attribute to use apply a filter criteria on
     * @param op the comparator to use for the operation
     * @param someValue a String used for comparison
     */
    public void addFilterCriteria(String anAttribute, String op, String someValue){
        this.collDelegate.addFilterCriteria(anAttribute, op, someValue);
    }

    /**
     * Fetches all entities in the current collection
     * @param clazz a MappedEntity class which to perform the mapping against
     * @return a List of type of provided MappedEntity
     * @throws BralelioException if the request fails or the mapping fails
     */
    public <T> List<T> all(Class<? extends MappedEntity> clazz)throws BralelioException {
        // Errors from the request itself propagate from here unchanged. Everything after it,
        // including a MappingException from fromEntityDict, is rethrown as a MappingException with
        // the "cannot instantiate" message.
        List<EntityDict> dictList = this.collDelegate.all();
        List<T> result = new ArrayList<T>();

        try {
            Class<? extends MappedEntity> mcClazz = clazz;
            for (EntityDict entityDict : dictList) {
                MappedEntity mc = mcClazz.newInstance();
                @SuppressWarnings("unchecked")
                T genericMC = (T)fromEntityDict(entityDict, mc);
                result.add(genericMC);
            }

            return result;
        } catch (Exception e) {
            throw new MappingException("cannot instantiate MappedEntity: "+ e.getClass() +" "+ e.getMessage());
        }
    }

    /**
     * see {@link #all(Class)}; delegates the list of results to the provided callback.
     */
    public <T> void all(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> callback){
        ListCallback<EntityDict> delegateCallback = new DefaultCollectionCallback(clazz, callback);
        this.collDelegate.all(delegateCallback);
    }

    public <T> void fetchByFilterCriteria(final Class<? extends MappedEntity> clazz, final ListCallback<? extends MappedEntity> callback) {

        // A RuntimeException thrown while starting the request goes to callback.onFailure instead
        // of the caller.
        try {
            ListCallback<EntityDict> delegateCallback = new DefaultCollectionCallback(clazz, callback);
            this.collDelegate.fetch(delegateCallback);
        } catch (RuntimeException re) {
            callback.onFailure(re);
        }
    }

    /**
     * Fetches the entities matching the filter criteria, mapped as {@link #all(Class)} maps them.
     * @throws BralelioException if the request fails or the mapping fails
     */
    public <T> List<T> fetch(Class<? extends MappedEntity> clazz) throws BralelioException {
        List<T> result = new ArrayList<T>();
        try {
            for (EntityDict entityDict : this.collDelegate.fetch()) {
                @SuppressWarnings("unchecked")
                T genericMC = (T) fromEntityDict(entityDict, clazz.newInstance());
                result.add(genericMC);
            }
        } catch (ReflectiveOperationException e) {
            throw new MappingException("cannot instantiate MappedEntity: "+ e.getClass() +" "+ e.getMessage());
        }
        return result;
    }

    public <T> void fetch(final Class<? extends MappedEntity> clazz, final ListCallback<? extends MappedEntity> callback) {
        this.fetchByFilterCriteria(clazz, callback);
    }

    public void setQuery(Query query) {
        this.collDelegate.setQuery(query);
    }

    /**
     * Instructs the {@link EntityCollection} object to clear all previously set filter criteria
     */
    public void clearFilterCriteria(){
        this.collDelegate.clearFilterCriteria();
    }

    /**
     * Deletes an entity from the current collection based on ID passed in.
     * @param anId a String representing posible matching ID of the entity
     * @throws BralelioException in case something goes wrong with the request
     */
    public void delete(String anId) throws BralelioException {
        // Uses a fresh EntityDict, so criteria and queries set on collDelegate do not apply.
        new EntityDict(client, this.collectionName).delete(anId);
    }

    /**
     * See {@link #delete(String)}
     * @param entityId anID
     * @param callback callback
     */
    public void delete(String entityId, ScalarCallback<Void> callback) {
        new EntityDict(client, this.collectionName).delete(entityId, callback);
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue a boolean value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, boolean fieldValue, ScalarCallback<T> callback) {
        // mappedEntity is overwritten with the match and passed to the callback as T.
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue a char value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, char fieldValue, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue a Date value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, Date fieldValue, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue a double value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, double fieldValue, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue an int value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, int fieldValue, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Finds a single entity, based on matching fieldName in the collection to a fieldValue
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param fieldName a name of the entity's field to match against
     * @param fieldValue a String value to use for matching
     */
    public <T> void findBy(MappedEntity mappedEntity, String fieldName, String fieldValue, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.findBy(fieldName, fieldValue, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Loads an entity from Bralelio based on it's id
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param entityId the entity id to lookup for
     * @return this object with new data and metadata
     * @throws BralelioException in case something goes wrong with the request
     */
    public <T> T load(MappedEntity mappedEntity, String entityId) throws BralelioException {
        // entDict.load fills entDict, which is then mapped into mappedEntity in place. The
        // returned object is the separate instance built by fromMap, holding the same mapped
        // values.
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.load(entityId);
        @SuppressWarnings("unchecked")
        T result = (T)fromEntityDict(entDict, mappedEntity);
        return result;
    }

    /**
     * loads an entity from Bralelio based on it's id
     * see {@link #load(MappedEntity, String)}
     * @param mappedEntity a MappedEntity to use for mapping results into
     * @param entityId an id
     * @param callback a callback
     */
    public <T> void load(MappedEntity mappedEntity, String entityId, ScalarCallback<T> callback) {
        EntityDict entDict = new EntityDict(client, this.collectionName);
        entDict.load(entityId, new DefaultScalarCallback<T>(mappedEntity, callback));
    }

    /**
     * Saves this object into the current collection.
     * @return the result of saving the mapped entity
     * @throws BralelioException in case something goes wrong with the request
     */
    public <T> T save(MappedEntity mc) throws BralelioException {
        // The value is whatever entDict.save() returns, cast unchecked to T. Unlike the callback
        // form, nothing is mapped back into mc.
        EntityDict entDict = toEntityDict(mc);
        @SuppressWarnings("unchecked")
        T result = (T)entDict.save();
        return result;
    }

    /**
     * Mapping errors from toEntityDict reach the callback rather than the caller. On success, the
     * saved dict is mapped back into mc.
     */
    public <T> void save(MappedEntity mc, ScalarCallback<T> scalarCallback) {
        try {
            EntityDict entDict = toEntityDict(mc);
            entDict.save(new DefaultScalarCallback<T>(mc, scalarCallback));
        } catch (Throwable e) {
            scalarCallback.onFailure(e);
        }
    }

    /**
     * Keys are persist names, so two mappings with the same persist name keep only the later
     * value. Getter results, including null, are stored as returned.
     */
    private HashMap<String, Object> toMap(Object mappedEntity) throws MappingException{
        if( !(mappedEntity instanceof MappedEntity)){
            throw new MappingException("Cannot convert non-MappedEntity classes");
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        @SuppressWarnings("unchecked")
        List<MappedField> mapping = ((MappedEntity)mappedEntity).getMapping();

        if(null==mapping||mapping.isEmpty())
            throw new MappingException("getMapping() must not return null or empty list on MappedEntity "+ mappedEntity.getClass());

        Class<? extends Object> clazz = mappedEntity.getClass();

        for (MappedField mappedField : mapping) {
            String javaName = mappedField.getJavaFieldName();
            String persistName = mappedField.getPersistFieldName();

            Method getter = ReflectionHelper.getDeclaredGetter(clazz, javaName);
            Object result = ReflectionHelper.invokeGetter((MappedEntity) mappedEntity, getter);
            map.put(persistName, result);
        }

        return map;
    }

    private Object fromMap(HashMap<String, Object> input, Class<?> clazz)throws MappingException{
        boolean throwIt = false;
        String errMsg = "";
        Object result = null;
        try {
            if(MappedEntity.class.isAssignableFrom(clazz)){
                // Needs a public no-argument constructor; instantiation failures land in the
                // catches below.
                result = clazz.getConstructor().newInstance();
            }else{
                throw new ClassCastException("Can only inflate MappedEntity and derived classes");
            }

            @SuppressWarnings("unchecked")
            List<MappedField> mapping = ((MappedEntity)result).getMapping();

            for (MappedField mappedField : mapping) {
                String javaName = mappedField.getJavaFieldName();
                String persistName = mappedField.getPersistFieldName();

                Object data = null;
                // A field persisted as "_kmd" gets a BralelioMetadata built from the whole input
                // map, not the raw value stored under that key.
                if(persistName.equals("_kmd")){
                    data = new BralelioMetadata(client, input);
                }else{
                    data = input.get(persistName);
                }

                Method setter = ReflectionHelper.getDeclaredSetter(clazz, javaName);

                ReflectionHelper.invokeSetter((MappedEntity) result, setter, data);
            }

        } catch (InstantiationException e) {
            throwIt = true;
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (IllegalAccessException e) {
            throwIt = true;
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (NoSuchMethodException e) {
            throwIt = true;
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (IllegalArgumentException e) {
            throwIt = true;
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (InvocationTargetException e) {
            throwIt = true;
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (RuntimeException re) { // for NPE and other stuff
            throwIt = true;
            re.printStackTrace();
            errMsg = re.getMessage();
        }finally{
            if(throwIt)
                throw new MappingException(errMsg);
        }

        return result;
    }

    /**
     * Builds a new EntityDict for this collection from mc's mapped getters. One mapping entry must
     * have persist name "_id"; if several do, the last one's Java field supplies the value.
     */
    private EntityDict toEntityDict(MappedEntity mc) throws MappingException{
        @SuppressWarnings("unchecked")
        List<MappedField> mapping = mc.getMapping();
        if(null==mapping||mapping.isEmpty())
            throw new MappingException("getMapping() must not return null or empty list on MappedEntity "+ mc.getClass());

        Class<? extends MappedEntity> mcClazz = mc.getClass();
        EntityDict entDict = new EntityDict(client, this.collectionName);

        HashMap<String, Object> genericMap = toMap(mc);

        boolean hasIdField = false;
        String idFieldName = "";
        for (MappedField mappedField : mapping) {
            String javaField = mappedField.getJavaFieldName();
            String mongoName = mappedField.getPersistFieldName();
            if(mongoName.equals("_id")){
                hasIdField = true;
                idFieldName = javaField;
            }
        }

        if(!hasIdField || idFieldName.equals("")){
            throw new MappingException("The '_id' field must be mapped on MappedEntity "+ mc.getClass());
        }else{
            Method getter = ReflectionHelper.getDeclaredGetter(mcClazz, idFieldName);

            Object result = ReflectionHelper.invokeGetter(mc, getter);
            entDict.putProperty("_id", result);
        }

        // genericMap also holds "_id" from the same getter, so this loop writes the same value
        // again. Other keys come straight from the getters, null included.
        for (String key : genericMap.keySet()) {
            entDict.putProperty(key, genericMap.get(key));
        }

        return entDict;
    }

    /**
     * Maps entDict onto mc in two passes: fromMap builds a fresh instance from the persisted
     * values, then each mapped field is copied from it into mc. So mc is updated in place, and the
     * fresh instance is what gets returned. A null mapping fails with NullPointerException at the
     * first loop; an empty one fails the '_id' check.
     */
    private MappedEntity fromEntityDict(EntityDict entDict, MappedEntity mc) throws MappingException{
        @SuppressWarnings("unchecked")
        List<MappedField> mapping = mc.getMapping();
        Class<? extends MappedEntity> clazz = mc.getClass();

        HashMap<String, Object> genericMap = new HashMap<String, Object>();
        // "_kmd" and "_acl" are copied even when they are not mapped. fromMap only reads persist
        // names listed in the mapping, so unmapped ones are carried along but never set.
        genericMap.put("_kmd", entDict.getProperty("_kmd"));
        genericMap.put("_acl", entDict.getProperty("_acl"));

        boolean hasIdField = false;
        for (MappedField mappedField : mapping) {
            String mongoName = mappedField.getPersistFieldName();
            if(mongoName.equals("_id")){
                hasIdField = true;
            }
            Object val = entDict.getProperty(mongoName);

            genericMap.put(mongoName, val);
        }

        if(!hasIdField)
            throw new MappingException("The '_id' field must be mapped on MappedEntity "+ mc.getClass());
        Object genericResult = fromMap(genericMap, clazz);
        // Every mapped Java field needs both a declared getter and a declared setter here.
        for (MappedField mappedField : mapping) {
            String javaName = mappedField.getJavaFieldName();
            Method setter = ReflectionHelper.getDeclaredSetter(clazz, javaName);
            Method getter = ReflectionHelper.getDeclaredGetter(clazz, javaName);
            Object value = ReflectionHelper.invokeGetter((MappedEntity)genericResult, getter);
            ReflectionHelper.invokeSetter(mc, setter, value);
        }

        return (MappedEntity)genericResult;
    }
}
