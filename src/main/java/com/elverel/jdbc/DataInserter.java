package com.elverel.jdbc;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.ProtobufMetadata;

import java.nio.ByteBuffer;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Insert column data into a prepared statement in batch mode.
// Each column is a binary serialized buffer (see BinaryColumnBuffer) bound
// to the parameter with the same 0-based position.
public class DataInserter {
   private static final Logger LOGGER =
      LoggerFactory.getLogger(DataInserter.class);
   private PreparedStatement statement;         // Statement to insert data
   private ParameterMetaData metadata;          // Metadata for the prepared statement
   private ColumnSource[] columnSources = null; // All columns sources
   private List<ParameterBinder> binders = new ArrayList<ParameterBinder>();
   private long totalRows;                      // Total rows inserted
   private long elapsedBinding;                 // Time spent binding data
   private long elapsedInsert;                  // Time spent inserting
   private long streamIndexInserted;            // The largest streamIndex that inserted.
   private boolean lastResult;                  // Result from last inserted data.

   // @param preparedStmt prepared statement
   public DataInserter(PreparedStatement preparedStmt, boolean skipBindParams,
      boolean coerceIntToBool) throws SQLException {
      try {
         statement = preparedStmt;
         retrieveParameterMetadata(skipBindParams);
         columnSources = new ColumnSource[metadata.getParameterCount()];
         statement.getConnection().setAutoCommit(false);

         streamIndexInserted = -1;
         lastResult = false;

         List<String> typeNames = new ArrayList<String>();

         // Query for column types so we understand how to bind these
         for (int i = 1; i <= metadata.getParameterCount(); i++)
         {
            binders.add(ParameterBinder.newInstance(statement, metadata, i, coerceIntToBool));
            typeNames.add(metadata.getParameterTypeName(i));
         }

         LOGGER.info("Creating data inserter with {} parameters of types: {}",
                     columnSources.length,
                     String.join(",", typeNames));
      } catch (SQLException e) {
         try {
            close();
         } catch (Exception e1) {}
         throw e;
      }
   }

   // @param preparedStmt prepared statement
   DataInserter(PreparedStatement preparedStmt) throws SQLException {
      this(preparedStmt, false, false);
   }

   private void retrieveParameterMetadata(boolean skipBindParams) throws SQLException {
      // Optionally flush the current batch before reading the parameter metadata.
      if (skipBindParams) {
         statement.executeBatch();
      }
      metadata = statement.getParameterMetaData();
   }

   /**
    * Insert the data corresponding to the prepared statement.
   * @param streamIndex StreamIndex of for the data. Any call with streamIndex less than
   * the last succesfully inserted will return the last inserted result to maintain semantics.
    * @param columns List of columns
    * @param numRows Number of rows in column
    * @return True if no statement in the batch failed.
    * False if some data was not inserted.
    * @throws Exception throws protobuff exceptions or database exceptions.
   */
   public boolean insertData(long streamIndex, List<ByteString> columns, long numRows)
      throws Exception {
      // If this insert is for a previous streamIndex we can simply return
      // the last result. This is used to maintain semantics.
      if (streamIndex <= streamIndexInserted)
      {
         return lastResult;
      }

      //If this insert skips ahead of the next expected streamIndex
      if (streamIndex > streamIndexInserted + 1) {
        LOGGER.error("Invalid sequence number while inserted data. Last {}, incoming {}.",
            streamIndexInserted, streamIndex);
        throw new Exception("Invalid sequence number while inserting data.");
      }

      for (int i = 0; i < columns.size(); i++) {
         bindColumn(columns.get(i).asReadOnlyByteBuffer(), i);
      }
      lastResult = batch(numRows);
      streamIndexInserted = streamIndex;
      return lastResult;
   }

   /**
    * Batch the data and insert it into the database.
    * Will add rows to the batch until all data has been inserted.
    */
   public boolean batch(long numRows) throws Exception
   {
      long startTime = System.currentTimeMillis();
      totalRows += numRows;
      for (int i = 0; i < numRows; i++) {
         addRow();
      }

      long postBindTime = System.currentTimeMillis();
      elapsedBinding += postBindTime - startTime;
      startTime = postBindTime;

      // Send all rows that were added to the driver.
      int[] results = statement.executeBatch();
      boolean noneFailed = true;
      for (int i = 0; i < results.length; i++) {
        if (results[i] == Statement.EXECUTE_FAILED) {
          noneFailed = false;
        }
      }
      // Commit the inserted rows, but leave the connection open.
      statement.getConnection().commit();
      elapsedInsert += System.currentTimeMillis() - startTime;
      return noneFailed;
   }

   /**
    * Bind the binary serialized column. Has the appropriate memory layout.
    */
   public void bindColumn(ByteBuffer value, int columnNumber)
      throws Exception {
      bindColumn(new BinaryColumnBuffer(value), columnNumber);
   }

   /**
    * Add the column to the binding at the 0-based columnNumber.
    */
   public void bindColumn(ColumnSource columnBuffer, int columnNumber) {
      columnSources[columnNumber]  = columnBuffer;
   }

   // Add a single row to parameter list and add that to the batch.
   private void addRow() throws Exception {
      for (int i = 0; i < metadata.getParameterCount(); i++) {
         ColumnSource c = columnSources[i];
         ParameterBinder binder = binders.get(i);

         binder.bindParameter(c);
      }
      statement.addBatch();
   }

   public ProtobufMetadata.MetadataMessage getParameterMetadata() throws Exception {
      ArrayList<JDBCMetadataRecord> arr = new ArrayList<JDBCMetadataRecord>();

      if (metadata != null) {
         for (int i = 1; i <= metadata.getParameterCount(); i++) {
            arr.add(makeJDBCMetadataRecord(metadata, i));
         }
      }

      return JDBCMetadataRecord.toProtobuf(arr);
   }

    private static JDBCMetadataRecord makeJDBCMetadataRecord(ParameterMetaData metadata, int i) throws SQLException {
       JDBCMetadataRecord m = new JDBCMetadataRecord();
       // Parameter indeces are 1-based!
       m.setOrdinal(i);
       m.setRemoteType(metadata.getParameterType(i));
       m.setScale(metadata.getScale(i));
       m.setPrecision(metadata.getPrecision(i));
       m.setNullable(metadata.isNullable(i) != ParameterMetaData.parameterNoNulls);
       return m;
    }

   /**
    * Close the statement and set back autocommit to true.
    *
    */
   public void close() throws SQLException {
      LOGGER.info(String.format("   [Time] DataInserter: Total time spent binding %d rows: %f sec.", totalRows, elapsedBinding / 1e3));
      LOGGER.info(String.format("   [Time] DataInserter: Total driver time spent inserting %d rows: %f sec.", totalRows, elapsedInsert / 1e3));
      if (statement != null) {
         try {
            statement.getConnection().setAutoCommit(true);
         } finally {
            statement.close();
         }
      }
   }
}
