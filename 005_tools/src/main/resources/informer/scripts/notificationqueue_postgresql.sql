CREATE TABLE israwnotificationqueue (
    id BIGINT NOT NULL PRIMARY KEY,
    payload TEXT,
    status VARCHAR(20),
    created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
