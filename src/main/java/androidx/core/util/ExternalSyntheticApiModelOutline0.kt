/*
 * Declares one empty class with no fields, constructors beyond the default, or methods.
 */
package androidx.core.util

class `SizeKt$$ExternalSyntheticApiModelOutline0`
