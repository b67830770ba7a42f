/*
 * Holds the data types only. The private constructor means DataCapture itself is never
 * instantiated. A scheme's fields and a field's components are kept as the arrays given, not
 * copies, so nested fields form a tree.
 */
package com.mitavik.mobile.rtr;

/** Descriptions of what a data-capture profile finds. */
public final class DataCapture {
    private DataCapture() {
    }

    public static class DataScheme {
        public final String Id;
        public final String Name;
        public final DataFieldInfo[] Fields;

        public DataScheme(String id, String name, DataFieldInfo[] fields) {
            Id = id;
            Name = name;
            Fields = fields;
        }
    }

    public static class DataFieldInfo {
        public final String Id;
        public final String Name;
        /**
         * Each component is a DataFieldInfo too, so the field descriptions can nest to any depth.
         */
        public final DataFieldInfo[] Components;

        public DataFieldInfo(String id, String name, DataFieldInfo[] components) {
            Id = id;
            Name = name;
            Components = components;
        }
    }
}
