/*
 * Describes a registered endpoint that Jackson maps to JSON and Android passes between components
 * as a Parcelable. Unknown JSON properties are skipped instead of failing the mapping. The parcel
 * holds eight strings, id and parent first, then three dates. Each date is an int flag followed,
 * when the flag is 1, by the time in milliseconds, and the Parcel constructor reads everything
 * back in the same order. The circle and certificateInfo links are not parcelled.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties( ignoreUnknown=true )
public class EndpointInfo extends EntityInfo implements Parcelable {
	
	/**
	 * Linked objects kept alongside circleId. They travel in JSON but are dropped by
	 * writeToParcel.
	 */
	private CircleInfo circle;
	private UserCertificateInfo certificateInfo;

    public CircleInfo getCircle() { return circle; }
    public void setCircle(CircleInfo circle) { this.circle = circle; }
	
    public UserCertificateInfo getCertificateInfo() { return certificateInfo; }
    public void setCertificateInfo(UserCertificateInfo certificateInfo) { this.certificateInfo = certificateInfo; }



    private String 	circleId;
    private String 	endpointKey;
    private String 	endpointType 		= null;
    private String	status				= null;
    private String description;
    private String assetTag;

    private Date	registration		= null;
    private Date	validFrom			= null;
    private Date	expiry 				= null;
	
	public EndpointInfo() {}
	
	public EndpointInfo(Parcel parcel) {
		// The array length must equal the eight strings written by writeToParcel, or
		// readStringArray fails. The indexes below follow that write order.
		String[] sdata = new String[8];
		parcel.readStringArray(sdata);
		this.setId(sdata[0]);
		this.setParent(sdata[1]);
		this.circleId = sdata[2];
		this.endpointKey = sdata[3];
		this.endpointType = sdata[4];
		this.status = sdata[5];

		this.description = sdata[6];
		this.assetTag = sdata[7];

		// Each date is a flag followed by an optional long. For example, with registration null
		// and validFrom set, the parcel holds 0, then 1 and the millis, so registration stays
		// null.
		int intValue = parcel.readInt();
		if (intValue == 1) {
    		this.registration = new Date(parcel.readLong());
    	}

		intValue = parcel.readInt();
		if (intValue == 1) {
    		this.validFrom = new Date(parcel.readLong());
    	}

		intValue = parcel.readInt();
		if (intValue == 1) {
    		this.expiry = new Date(parcel.readLong());
    	}
  
	}
	
	public String getCircleId() { return circleId; }
	public void setCircleId(String circleId) { this.circleId = circleId; }
	public String getEndpointKey() { return endpointKey; }
	public void setEndpointKey(String endpointKey) { this.endpointKey = endpointKey; }
	public String getEndpointType() { return endpointType; }
	public void setEndpointType(String endpointType) { this.endpointType = endpointType; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Date getRegistration() { return this.registration; }
	public void setRegistration(Date d) { this.registration = d; }
	public Date getValidFrom() { return this.validFrom; }
	public void setValidFrom(Date fromDate) { this.validFrom = fromDate; }
	
	public Date getExpiry() { return this.expiry; }
	public void setExpiry(Date d) { this.expiry = d; }

    public String getDescription() {return description;}
    public void setDescription(String description) {this.description = description;}
    public String getAssetTag() {return assetTag;}
    public void setAssetTag(String assetTag) {this.assetTag = assetTag;}
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{ this.getId(), this.getParent(),
				this.circleId,
                this.endpointKey,
                this.endpointType,
                this.status,
                this.description,
                this.assetTag
				});
		
		// Dates follow the strings in the order registration, validFrom, expiry, and the
		// constructor reads them in the same sequence. Reordering either side shifts every later
		// value.
		dest.writeInt( ( registration != null ) ? 1 : 0 );
		if( registration != null ) {
			dest.writeLong( registration.getTime() );
		}
		
		dest.writeInt( ( validFrom != null ) ? 1 : 0 );
		if( validFrom != null ) {
			dest.writeLong( validFrom.getTime() );
		}
		
		dest.writeInt( ( expiry != null ) ? 1 : 0 );
		if( expiry != null ) {
			dest.writeLong( expiry.getTime() );
		}	
	}	

    /**
     * Lets Android rebuild single instances and arrays from a Parcel. createFromParcel delegates
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<EndpointInfo> CREATOR = new Parcelable.Creator<EndpointInfo>() {

        @Override
        public EndpointInfo[] newArray(int size) { return new EndpointInfo[size]; }

        @Override
        public EndpointInfo createFromParcel(Parcel source) { return new EndpointInfo( source ); }
    };
}
