package com.bralelio;

import static org.junit.Assert.*;

import com.bralelio.persistence.EntityDict;
import org.junit.Test;

public class SmokeTest extends BackendTestCase {
    @Test
    public void smoke() throws Throwable {
        EntityDict e = new EntityDict(client, "things");
        e.putProperty("name", "a");
        e.save();
        assertNotNull(e.getId());
        assertNotNull(client.getCurrentUser());
        assertEquals(1, client.collection("things").all().size());
    }
}
