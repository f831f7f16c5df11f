/**
 * Applies the NonNullApi and NonNullFields annotations across this package.
 */
@NonNullApi
@NonNullFields
package com.pelvotor.east.validate.runner;

import com.pelvotor.data.qc.annotation.NonNullApi;
import com.pelvotor.data.qc.annotation.NonNullFields;
