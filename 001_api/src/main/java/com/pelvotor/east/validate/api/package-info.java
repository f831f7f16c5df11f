/**
 * Parameters, returns and fields in this package are non-null unless marked nullable.
 */
@NonNullApi
@NonNullFields
package com.pelvotor.east.validate.api;

import com.pelvotor.data.qc.annotation.NonNullApi;
import com.pelvotor.data.qc.annotation.NonNullFields;
