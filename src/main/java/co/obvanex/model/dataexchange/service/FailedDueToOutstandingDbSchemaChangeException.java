package co.obvanex.model.dataexchange.service;

//be thrown when there is outstanding db change 
public class FailedDueToOutstandingDbSchemaChangeException extends Exception {
}
