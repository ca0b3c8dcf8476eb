/*
 * Collects one column's or parameter's description through setters and turns it into a
 * MetadataField. The static toProtobuf builds a MetadataMessage in list order, so field order
 * follows the list, not the ordinals.
 */
package com.elverel.jdbc;

import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata;

import java.util.List;

/**
 * The metadata of one result column or statement parameter.
 */
public class JDBCMetadataRecord {
  private int ordinal;
  /**
   * Name and type name start as the empty string and setters map null to it, since protobuf string
   * setters reject null.
   */
  private String name = "";
  private int remoteType;
  private String typeName = "";
  private int scale;
  private int precision;
  private boolean nullable;

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  public void setName(String name) {
    this.name = name == null ? "" : name;
  }

  public void setRemoteType(int remoteType) {
    this.remoteType = remoteType;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName == null ? "" : typeName;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  /**
   * The ProtobufType name is derived here from remote type, type name and precision; callers never
   * set it.
   */
  ProtobufMetadata.MetadataField toProtobuf() {
    return ProtobufMetadata.MetadataField.newBuilder()
        .setOrdinal(ordinal)
        .setName(name)
        .setRemoteType(remoteType)
        .setTypeName(typeName)
        .setScale(scale)
        .setPrecision(precision)
        .setNullable(nullable)
        .setProtobufType(ProtobufType.fromSQLType(remoteType, typeName, precision, true).name())
        .build();
  }

  public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> records) {
    ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();
    for (JDBCMetadataRecord record : records) {
      builder.addFields(record.toProtobuf());
    }
    return builder.build();
  }
}
