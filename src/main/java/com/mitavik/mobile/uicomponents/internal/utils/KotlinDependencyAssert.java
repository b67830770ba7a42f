package com.mitavik.mobile.uicomponents.internal.utils;

/** Fails at once, with a clear message, when the app lacks the Kotlin library that this one needs. */
public final class KotlinDependencyAssert {
    private KotlinDependencyAssert() {
    }

    public static void assertKotlinDependency() {
        try {
            // Any kotlin-stdlib class would do; naming it as a string keeps this class free of a
            // link to the library.
            Class.forName("kotlin.jvm.internal.Intrinsics");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The camera UI library needs org.jetbrains.kotlin:kotlin-stdlib", e);
        }
    }
}
