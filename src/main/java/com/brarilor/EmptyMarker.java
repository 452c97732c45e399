/*
 * Package-private class with no fields, methods or behavior.
 */
package com.brarilor;

class EmptyMarker {

}
