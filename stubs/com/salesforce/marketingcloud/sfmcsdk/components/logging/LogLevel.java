/* Stand-in for the Salesforce SDK's log levels. */
package com.salesforce.marketingcloud.sfmcsdk.components.logging;

public enum LogLevel {
    DEBUG, WARN, ERROR
}
