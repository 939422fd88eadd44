package com.bralelio.persistence.mapping;

import java.util.List;

/**
 * An app class stored in a collection: its mapping pairs each Java field with the name it is
 * persisted under. Each mapped field needs a public getter and setter.
 */
public interface MappedEntity {

    /**
     * One MappedField for each persisted field of the class.
     */
    List<MappedField> getMapping();
}
