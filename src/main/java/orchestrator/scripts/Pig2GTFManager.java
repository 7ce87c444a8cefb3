/*
 * Converts the "part-" files in a result folder into GTF files, one output file per region id. The
 * constructor opens every part as a stream, from the local disk when it can and otherwise from
 * HDFS. convertAllFilesThreaded runs one GtfTranslator per stream on a shared pool; each writes
 * the lines of each id to "<variableName>_<id>.gtf.<part>". After all translators finish, one
 * GtfPartsMerger per id joins those files into "<variableName>_<id>.gtf" and deletes them. GTFLine
 * reads schemaFields, so setSchema or setAndConvertGQLSchema has to run before any conversion.
 */
package orchestrator.scripts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import orchestrator.entities.GMQLSchema;
import orchestrator.entities.GMQLSchemaField;
import orchestrator.util.Utilities;

import org.apache.commons.compress.utils.Charsets;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pig2GTFManager {

    private String variableName;
    private File directory;
    private InputStream[] inputFileStreams;
    private FileSystem fs;
    private List<GMQLSchemaField> schemaFields;
    private static final Logger logger = LoggerFactory.getLogger( Pig2GTFManager.class );
    
    /**
     * Set to false only when the constructor falls back to HDFS.
     */
    boolean local = true;

	/**
	 * Size of the single pool that runs both the translators and, afterwards, the mergers.
	 */
	private final int THREAD_NUMBER = 8;

    public Pig2GTFManager(String respath) {
        try {
            this.directory = new File( respath );
            
            // Keeps the folder name up to its last underscore, so "RES_12" gives "RES" and "a_b_c"
            // gives "a_b"; it prefixes every output file name.
            this.variableName = this.directory.getName().substring( 0, this.directory.getName().lastIndexOf( "_" ) );

            File[] files = directory.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name ) {
                    // The pattern becomes the regex "part-.*", so any name starting with "part-"
                    // is accepted.
                    return name.matches( "part-*".replace( ".", "\\." ).replace( "*", ".*" ));
}
            });
            // listFiles returns null when the path is not a readable local directory; throwing
            // here sends control to the HDFS branch below, as does any other failure in this
            // block.
            if( files == null || files.length == 0 ) {
                throw new Exception( "0 files found in path!" );
            }
            // Stream i belongs to files[i]; its position later becomes the part number in the
            // output file names.
            this.inputFileStreams = new FileInputStream[files.length];
            for( int i = 0; i < files.length; i++ ) {
                inputFileStreams[i] = new FileInputStream( files[i].getAbsolutePath() );
                logger.info( files[i].getAbsolutePath() );
            }
        } catch( Exception e ) {
            // Not readable locally: read the parts from HDFS
            try {
                this.local = false;
                Configuration conf = new Configuration();
                // The core and HDFS configuration files named in Utilities decide which file
                // system FileSystem.get returns.
                conf.addResource( new org.apache.hadoop.fs.Path( Utilities.getInstance().CoreConfigurationFiles ) );
                conf.addResource( new org.apache.hadoop.fs.Path( Utilities.getInstance().HDFSConfigurationFiles ) );
                fs = FileSystem.get( conf );
                // Applies the same "part-" prefix rule as the local listing.
                FileStatus[] status = fs.listStatus( new org.apache.hadoop.fs.Path( respath ), new PathFilter() {
                    public boolean accept(org.apache.hadoop.fs.Path path) {
                        return path.getName().matches( "part-*".replace( ".", "\\." ).replace( "*", ".*" ));
}
}
            );
                this.inputFileStreams = new FSDataInputStream[status.length];
                for( int i = 0; i < status.length; i++ ) {
                    this.inputFileStreams[i] = fs.open( status[i].getPath() );
                }
            } catch( IOException ex ) {
                logger.error( ex.getMessage(), ex );
            }
        }
    }

    /**
     * Converts all input parts to GTF files in parallel, then merges the parts
     * belonging to the same id into one file.
     *
     * @param outputDirectory
     * @return The paths of the merged GTF files.
     * @throws FileNotFoundException
     * @throws InterruptedException
     * @throws ExecutionException 
     */
    public Set<String> convertAllFilesThreaded(final String outputDirectory )
            throws FileNotFoundException, InterruptedException, ExecutionException {
        Set<String> toRet = new HashSet<String>();
        int part = 0;
        ExecutorService service = Executors.newFixedThreadPool( THREAD_NUMBER );
        ArrayList<Future<Set<Long>>> resultsIdsFutures = new ArrayList<Future<Set<Long>>>();
        Set<Long> resultsIds = new HashSet<Long>();
        // Translate parts with multiple threads
        for ( InputStream inputFile : this.inputFileStreams ) {
             // The part number keeps the names of different threads apart, so two translators that
             // meet the same id write "RES_7.gtf.0" and "RES_7.gtf.3" rather than one shared file.
             GtfTranslator translator = new GtfTranslator(inputFile, part, outputDirectory);
             resultsIdsFutures.add( service.submit( translator ) );
             part++;
        }
        // get blocks until each translator is done, so merging starts only when every part file
        // exists; a translator that failed returns null here.
        for( Future<Set<Long>> f : resultsIdsFutures ) {
            resultsIds.addAll( f.get() );
        }
        logger.info( "All converter threads finished. Merging of results in directory "+outputDirectory );
        // Merge resulting parts
        for ( Long id : resultsIds ) {
            // With variableName "RES" and id 7 this is "RES_7.gtf", the prefix of that id's part
            // files.
            String fileName = String.format( "%s_%d.gtf", variableName, id );
            toRet.add( outputDirectory + File.separator + fileName );
            // Mergers go to the same pool; the id set holds each id once, so each merged file has
            // exactly one merger.
            service.execute( new GtfPartsMerger( outputDirectory, fileName ) );
        }
        // shutdown stops new tasks, and awaitTermination waits up to a day for the queued mergers
        // before permissions are set on the merged files.
        service.shutdown();
        service.awaitTermination(1, TimeUnit.DAYS);
        logger.info( "Merging done" );
        for( String file : toRet ) {
            Utilities.setFullLocalPermissions( Paths.get( file ).toFile() );
        }
        return toRet;
    }
    
    
	/**
	 * Joins the per-part files of one id into a single file in the same folder.
	 */
	private class GtfPartsMerger implements Runnable {

		private String workingDirectory;
		private String fileName;
		
		public GtfPartsMerger( String workingDirectory, String fileName ) {
			this.workingDirectory = workingDirectory;
			this.fileName = fileName;
		}
		
		/**
		 * Merges all files named fileName in directory workingDirectory into a new file called fileNname.
		 * the file is written in directory workingDirectory. Then the partial files are deleted.
		 */
		public void run() {
			logger.info( "Started merger thread for file " + this.fileName );
	                BufferedWriter writer = null;
	        	try {

	        		File _directory = new File( this.workingDirectory );

	        		// The parts are listed before the output file is opened below. Otherwise
	        		// the new file, which also starts with fileName, would be read into itself.
	        		File[] files =_directory.listFiles( new FilenameFilter() {
	        			public boolean accept( File dir, String name ) {
						// Because fileName ends in ".gtf", the prefix "RES_7.gtf" matches
						// "RES_7.gtf.2" but not the parts of id 70; ".meta" files are left out.
						return name.startsWith( fileName ) && !name.endsWith( ".meta" );
	        			}
	        		});

	        		String filePath = workingDirectory + File.separator + fileName;
                    // FileOutputStream creates or truncates the merged file before any part is
                    // read.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), Charsets.UTF_8));

	        		for( File part : files ) {
	        			
                                    // Such a name can only be the merged file left from an earlier
                                    // run; it is logged but still copied in.
                                    if( part.getName( ).endsWith( ".gtf" ) ) {
	        				logger.error( "An already complete gtf file was found !" );
	        			}
                                    // Parts are read with the platform default charset, while the
                                    // writer encodes UTF-8.
                                    BufferedReader s = new BufferedReader(new InputStreamReader(new FileInputStream(part)));
                                    logger.info( "Reading "+part.getAbsolutePath() );
                                    String line;
                                    while ((line = s.readLine()) != null) {
						// Blank lines are dropped, so the merged file holds only region lines.
						if( line.trim().length() == 0 ) {
							continue;
						}
                                        writer.append( line + "\n" );
	        			}
                                    s.close();
                                    // Each part is deleted once its lines are copied, leaving only
                                    // the merged file.
                                    part.delete();
	        		}
	        		if( writer != null ) {
	        			writer.close();
	        		}
	                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(Pig2GTFManager.class.getName()).log(Level.SEVERE, null, ex);
                }
	        }	
	}
        
	/**
	 * Reads one input stream and returns the set of ids it wrote files for.
	 */
	private class GtfTranslator implements Callable<Set<Long>> {
		
		public int part;
	        public InputStream inputFile;
		public String outputDirectory;
		Set<Long> partsIds;

		public GtfTranslator( InputStream inputFile, int part, String outputDirectory ) {
			this.part = part;
                        this.inputFile = inputFile;
			this.outputDirectory = outputDirectory;
			this.partsIds = new HashSet<Long>();
		}
		
		public Set<Long> call() {

                    // Starts as "empty" so the log in the catch shows something when the failure
                    // comes before the first line.
                    String temp = "empty";
	        	try {
                            logger.info( "Parsing file from input files. Thread "+part );
                            BufferedWriter writer = null;
                            long tempID = 0;
                    
                            BufferedReader s = new BufferedReader(new InputStreamReader( inputFile) );
                            while ((temp = s.readLine()) != null) {
				if( temp.trim().length() == 0 ) {
					continue;
				}
				GTFLine line = new GTFLine( temp );
				long id = Long.parseLong( line.id );
				
				// A new file opens whenever the id differs from the previous line's, so each part
				// is expected to hold the lines of one id together; a later run of that id reopens
				// the file, and FileOutputStream truncates it.
				if ( writer == null || id != tempID ) {
					// Change file
      					tempID = id;
      					if ( writer != null ) {
      						writer.close();
      					}
      					// Open new file
      					String filePath = outputDirectory + "/" +
      							String.format( "%s_%d.gtf.%d", variableName, id, part );
      					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), Charsets.UTF_8));
      					partsIds.add( id );
				}
				writer.append( line.toGTFLine() );
                            }
	        		if( writer != null ) {
	        			writer.close();
	        		}
	        		s.close();
	        	} catch (Exception ex) {
                    logger.info( "line is: "+ temp );
                    logger.info(ex.getMessage()+"\n ", ex);
	        		// Any parse or I/O error makes this task return null instead of its id set.
	        		return null;
	        	}
	        
		        return partsIds;
		}
	}
	

    /**
     * Sets the schema used to name the attributes of the converted lines.
     *
     * @param schema 
     */
    public void setSchema(GMQLSchema schema) {
        // Keeps the schema fields unchanged and only logs their names.
        System.out.println("schema = " + schema.getSchemaName());
        this.schemaFields = schema.getFields();
        StringBuilder sb = new StringBuilder();
        sb.append("SCHEMA: ").append(schema.getSchemaName()).append( "\tSchemaSize: " + schemaFields.size() ).append("\n");
        for ( GMQLSchemaField field : this.schemaFields ) {
            sb.append(field.getFieldName()).append("\t");
        }
        logger.info( sb.toString() );
    }

    // source    feature    score    frame
    
    public GMQLSchema setAndConvertGQLSchema(GMQLSchema schema) {
        // Returns a schema that starts with the four fixed columns and adds the original fields
        // except those four names and strand fields, while this.schemaFields becomes the original
        // list without strand-typed fields, which GTFLine then reads by position.
        this.schemaFields = schema.getFields();
        StringBuilder sb = new StringBuilder();
        
        sb.append("SCHEMA: ").append(schema.getSchemaName()).append( "\tSchemaSize: " + schemaFields.size() ).append("\n");
        
        for (GMQLSchemaField field : this.schemaFields) {
            sb.append(field.getFieldName()).append("\t");
        }
        logger.info( sb.toString() );
        
        List<GMQLSchemaField> newFields = new ArrayList<GMQLSchemaField>();

        // source
        newFields.add(new GMQLSchemaField("source", "STRING"));

        // feature
        newFields.add(new GMQLSchemaField("feature", "STRING"));
        
        // score
        newFields.add(new GMQLSchemaField("score", "FLOAT"));

        // frame
        newFields.add(new GMQLSchemaField("frame", "INTEGER"));

        for ( GMQLSchemaField sf : this.schemaFields ) {
            if( sf.getFieldName().trim().equals("source") ) {
                continue;
            }
            if( sf.getFieldName().trim().equals("feature") ) {
                continue;
            }
            if( sf.getFieldName().trim().equals("score") ) {
                continue;
            }
            
            if( sf.getFieldName().trim().equals("frame") ) {
                continue;
            }
            
            // A field is dropped here when either its name or its type is "strand".
            if( sf.getFieldName().trim().equals("strand") || (sf.getFieldType().trim().toLowerCase().equals("strand")) ) {
                continue;
            }
            // Trims the name on the shared field object, so the same trimmed name is also seen
            // through tempFields.
            sf.setFieldName(sf.getFieldName().trim());
            newFields.add(sf);
        }
        
        List<GMQLSchemaField> tempFields = new ArrayList<GMQLSchemaField>();
        
        // Only the type is checked here, so a field named "strand" with another type stays in
        // schemaFields and becomes a quoted attribute of each line.
        for(GMQLSchemaField sf : this.schemaFields){
            if(sf.getFieldType().trim().toLowerCase().equals("strand")){
                continue;
            }
            tempFields.add(sf);
        }
        
        
        GMQLSchema newSchema = new GMQLSchema();
        newSchema.setFields( newFields );
        newSchema.setSchemaName( schema.getSchemaName() );
        this.schemaFields = tempFields;

        return newSchema;
    }

    private class GTFLine {

        /**
         * Only frame gets the "." default; score and feature are set in the constructor, the rest
         * from the input line.
         */
        public String id, chr, source, feature, stop, score, strand, frame = ".";
        public int start;
        
        
        
        
        public List<String> attributeValues;
        public List<String> attributeNames;

        public GTFLine(String pigLine) {
            this.score = ".";
            this.feature = "GMQL-region";
            // Splits on parentheses and commas. For "7,1,99,200,-,x,A,B" with schema fields name
            // and score, id is "7", chr "chr1", start 100, stop "200", strand "-", s[5] is not
            // used, name takes "A" and score takes "B".
            String[] s = pigLine.split("[(]|[)]|[,]");
            try {
                this.id = s[0].trim();
                // Default source, for example "RES_7", unless a schema field named source
                // overrides it.
                this.source = variableName + "_" + this.id;
                this.chr = "chr" + s[1].trim();
                // Adds one to the start, so 99 becomes 100; stop is kept as text.
                this.start = Integer.parseInt( s[2].trim() ) + 1;
                this.stop = s[3].trim();
                this.strand = s[4].trim();
                
                attributeValues = new ArrayList<String>();
                attributeNames = new ArrayList<String>();
                
                for (int i = 0; i < schemaFields.size(); i++) {

                    String value;
                    // Schema fields past the end of the line get an empty value instead of an
                    // index error.
                    if( i+6 < s.length ) {
                        value = s[i + 6 ].trim();
                    } else {
                        value = "";
                    }
                    // Each "___" in a value is turned back into ", ".
                    value = value.replace( "___", ", " );
                    
                    String attName = "unknown";
                    if (schemaFields != null) {
                        attName = schemaFields.get(i).getFieldName().trim();
                    }
                    
                    if (attName.equals("feature")) {
                        this.feature = value;
                        
                    } else if (attName.equals("score")) {
                        this.score = value;
                        if ( this.score.isEmpty() ) {
                            this.score = ".";
                        }
                        
                    } else if (attName.equals("source")) {
                        this.source = value;
                        
                    } else if( attName.equals("frame") ){
                        if ( value == null || value.trim().length() == 0 ) {
                            this.frame =".";
                        }
                        else {
                            this.frame = value;
                        }
                    } else {
                        // Other fields become GTF attributes: the value is quoted and dots in the
                        // name become underscores, so field "a.b" with value 3 becomes a_b "3".
                        value = "\"" + value + "\"";
                        attributeValues.add(value);
                        attributeNames.add( attName.replace( '.', '_' ) );
                    }
                }

            } catch (Exception ex) {
                // A parse error is only printed; the object keeps the fields set so far.
                ex.printStackTrace();
            }
        }

        /**
         * Builds eight tab-separated columns, then the attributes as name "value"; separated by
         * spaces; the line above prints as chr1, RES_7, GMQL-region, 100, 200, B, -, . and then
         * name "A";.
         */
        public String toGTFLine() {

            StringBuilder sb = new StringBuilder(200);
            sb.append(chr).append("\t");
            sb.append(source).append("\t");
            sb.append(feature).append("\t");
            sb.append(this.start).append("\t");
            sb.append( this.stop).append("\t");
            sb.append( this.score).append("\t");
            sb.append( this.strand).append("\t");
            // The tab after frame is written even when there are no attributes.
            sb.append( this.frame ).append( "\t" );
            try {
                
                for (int i = 0; i < attributeValues.size(); i++) {
                    if (i != 0) {
                        sb.append(" ");
                    }
                    sb.append(this.attributeNames.get(i)).append(" ").append(attributeValues.get(i)).append(";");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sb.append("\n");
            return sb.toString();
        }

    }
    
    
    /**
     * Converts all files with {@link #convertAllFilesThreaded(String)},
     * returning null if the conversion fails.
     * 
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public Set<String> convertAllFiles( String outputDirectory ) throws FileNotFoundException, IOException {
        // Returns null when the wait is interrupted or any conversion task throws.
        try {
            return convertAllFilesThreaded( outputDirectory );
        } catch ( InterruptedException | ExecutionException ex ) {
            logger.error( ex.getMessage(), ex );
        }
        return null;
    }
    
    
   
}
