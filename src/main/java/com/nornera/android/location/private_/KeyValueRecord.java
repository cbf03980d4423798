/*
 * Holds a KeyValue in JSON-mapped form under "key" and "value". toKeyValue gives null when either
 * field is null, such as when a record lacks one of them.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

public class KeyValueRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "key")
	private String key;

	@JsonModel.JsonKey(key = "value")
	private String value;

	public KeyValueRecord()
	{
	}

	public KeyValueRecord( KeyValue keyValue )
	{
		this.key = keyValue.getKey();
		this.value = keyValue.getValue();
	}

	public KeyValue toKeyValue()
	{
		return ( this.key == null || this.value == null ) ? null : new KeyValue( this.key, this.value );
	}

}
