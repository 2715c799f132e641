/*
 * An enum with no constants, fields or methods.
 */
package com.ralbetra.x1.network;

enum LastCommand {;

}
