/**
 * Applies the NonNullApi and NonNullFields annotations to this csv package.
 */
@NonNullApi
@NonNullFields
package com.pelvotor.east.validate.impl.csv;

import com.pelvotor.data.qc.annotation.NonNullApi;
import com.pelvotor.data.qc.annotation.NonNullFields;
