DROP TABLE IF EXISTS israwcatalogqueue;
DROP TABLE IF EXISTS israwnotificationqueue;
DROP TABLE IF EXISTS israwpushqueue;
DROP TABLE IF EXISTS israwqueuemonitor;
DROP TABLE IF EXISTS israwschemaversion;
